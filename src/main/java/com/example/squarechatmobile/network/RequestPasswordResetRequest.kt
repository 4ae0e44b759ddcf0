package com.example.squarechatmobile.network

/**
 * identifier is a username or e-mail address. Default Gson leaves a null world out of the body.
 */
data class RequestPasswordResetRequest(
    val identifier: String,
    val world: String? = null
)
