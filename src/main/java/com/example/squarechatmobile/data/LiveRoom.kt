package com.example.squarechatmobile.data

/**
 * A room with its live size. name is the Dutch name, nameEn the English one; capacity is at least 1.
 */
data class LiveRoom(
    val id: String,
    val name: String,
    val nameEn: String,
    val users: Int,
    val capacity: Int
)
