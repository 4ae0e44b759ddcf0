/*
 * Registration body; every field is required except world, which defaults to null.
 */
package com.example.squarechatmobile.network

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val birthdate: String,
    val gender: String,
    val newsletter: Boolean,
    val code: String,
    val world: String? = null
)
