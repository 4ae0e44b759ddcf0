/*
 * Error body of an auth call, with each field defaulting when absent.
 */
package com.example.squarechatmobile.network

data class AuthErrorResponse(
    val success: Boolean = false,
    val message: String? = null,
    val needsBirthdateConfirmation: Boolean = false,
    val birthdateError: String? = null
)
