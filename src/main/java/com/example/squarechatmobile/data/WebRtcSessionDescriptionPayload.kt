package com.example.squarechatmobile.data

/**
 * An offer or answer. type is lowercased ("offer"/"answer"); to is null when the server names no
 * target.
 */
data class WebRtcSessionDescriptionPayload(
    val from: String,
    val to: String?,
    val type: String,
    val sdp: String
)
