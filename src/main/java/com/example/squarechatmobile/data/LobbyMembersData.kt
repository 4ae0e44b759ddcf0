/*
 * Splits a world's lobby members into online and offline lists.
 */
package com.example.squarechatmobile.data

data class LobbyMembersData(
    val world: String,
    val audience: String,
    val online: List<LobbyMember>,
    val offline: List<LobbyMember>,
)
