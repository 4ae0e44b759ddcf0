package com.example.squarechatmobile.data

/**
 * The logged-in session as the login answer gives it. Every field may be missing, so callers trim
 * and check for blanks themselves.
 */
data class SessionData(
    val username: String?,
    val token: String?,
    val world: String?,
    val audience: String?,
    val role: String?
)
