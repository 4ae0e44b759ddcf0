package com.example.squarechatmobile.network

/**
 * Every field has a default, so fields missing from the body keep these values. The birthdate
 * flags are the same as in AuthErrorResponse.
 */
data class LoginResponse(
    val success: Boolean = false,
    val message: String? = null,
    val token: String? = null,
    val username: String? = null,
    val world: String? = null,
    val audience: String? = null,
    val role: String? = null,
    val needsBirthdateConfirmation: Boolean = false,
    val birthdateError: String? = null
)
