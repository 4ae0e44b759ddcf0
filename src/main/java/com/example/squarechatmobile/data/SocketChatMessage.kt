/*
 * Chat message with sender, text and flags; ts, to, direction and id may be null, while role and
 * clientType fall back to defaults when omitted.
 */
package com.example.squarechatmobile.data

data class SocketChatMessage(
    val from: String,
    val text: String,
    val ts: Long?,
    val system: Boolean,
    val isPrivate: Boolean,
    val to: String?,
    val role: String = "user",
    val clientType: String = "unknown",
    val direction: String? = null,
    val id: String? = null
)
