package com.example.squarechatmobile.network

/**
 * Default Gson leaves a null world out of the body.
 */
data class SendEmailCodeRequest(
    val email: String,
    val world: String? = null
)
