package com.example.squarechatmobile.data

/**
 * One ICE candidate. sdpMid may be null; sdpMLineIndex is never negative.
 */
data class WebRtcIceCandidatePayload(
    val from: String,
    val to: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
    val candidate: String
)
