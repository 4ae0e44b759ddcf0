package com.example.squarechatmobile.push

/**
 * A push provider. providerId is the name the server stores with the token, e.g. "fcm".
 */
interface PushGateway {
    val providerId: String

    suspend fun getPushToken(): PushGatewayTokenResult
}
