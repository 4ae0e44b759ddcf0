package com.example.squarechatmobile.network

/**
 * Every field has a default, so a body without them keeps these values.
 */
data class ApiMessageResponse(
    val success: Boolean = false,
    val message: String? = null
)
