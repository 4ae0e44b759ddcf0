/*
 * Login body; world and birthdate are optional and default to null.
 */
package com.example.squarechatmobile.network

data class LoginRequest(
    val username: String,
    val password: String,
    val world: String? = null,
    val birthdate: String? = null
)
