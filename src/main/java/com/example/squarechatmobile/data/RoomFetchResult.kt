package com.example.squarechatmobile.data

/**
 * Success may hold an empty list.
 */
sealed class RoomFetchResult {
    data class Success(val rooms: List<LiveRoom>) : RoomFetchResult()
    data class Error(val message: String) : RoomFetchResult()
}
