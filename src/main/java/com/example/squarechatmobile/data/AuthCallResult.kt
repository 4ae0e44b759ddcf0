/*
 * Result of an auth call: either the decoded response body, or an error message with an optional
 * HTTP status and birthdate-confirmation details.
 */
package com.example.squarechatmobile.data

sealed class AuthCallResult<out T> {
    data class Success<T>(val data: T) : AuthCallResult<T>()
    data class Error(
        val message: String,
        val statusCode: Int? = null,
        val needsBirthdateConfirmation: Boolean = false,
        val birthdateError: String? = null
    ) : AuthCallResult<Nothing>()
}
