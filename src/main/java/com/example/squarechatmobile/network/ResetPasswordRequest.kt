package com.example.squarechatmobile.network

/**
 * code is the reset code the user received. Default Gson leaves a null world out of the body.
 */
data class ResetPasswordRequest(
    val identifier: String,
    val code: String,
    val newPassword: String,
    val world: String? = null
)
