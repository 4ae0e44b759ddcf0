package com.example.squarechatmobile.data

/**
 * A user in the room's online list. username may be empty; gender is "" when the server sends none.
 */
data class SocketRoomUser(
    val username: String,
    val role: String,
    val ghost: Boolean,
    val gender: String
)
