package com.example.squarechatmobile.push

/**
 * NotConfigured means the provider is not set up in this build, which is not an error.
 */
sealed class PushGatewayTokenResult {
    data class Success(val token: String) : PushGatewayTokenResult()
    data class Error(val message: String) : PushGatewayTokenResult()
    data object NotConfigured : PushGatewayTokenResult()
}
