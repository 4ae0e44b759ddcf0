/*
 * Holds either lobby member data on success or an error message.
 */
package com.example.squarechatmobile.data

sealed class LobbyMembersResult {
    data class Success(val data: LobbyMembersData) : LobbyMembersResult()
    data class Error(val message: String) : LobbyMembersResult()
}
