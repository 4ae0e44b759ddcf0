package com.example.squarechatmobile.data

/**
 * The message is never blank; the socket client drops fatal exits without text.
 */
data class FatalRoomExit(
    val kind: FatalRoomExitKind,
    val message: String
)
