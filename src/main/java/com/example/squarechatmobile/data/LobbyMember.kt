/*
 * One lobby member: username and role, plus defaulted placement, client type and invite flag.
 */
package com.example.squarechatmobile.data

data class LobbyMember(
    val username: String,
    val role: String,
    val world: String = "",
    val location: String = "",
    val room: String = "",
    val clientType: String = "unknown",
    val canInvite: Boolean = false,
)
