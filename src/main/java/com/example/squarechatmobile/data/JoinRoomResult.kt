package com.example.squarechatmobile.data

/**
 * roomName falls back to the room id when the server names no room.
 */
sealed class JoinRoomResult {
    data class Success(
        val message: String,
        val roomId: String,
        val roomName: String
    ) : JoinRoomResult()
    data class Error(val message: String) : JoinRoomResult()
}
