package com.example.squarechatmobile.data

/**
 * Why the room was left against the user's will. BAN, DUPLICATE_LOGIN and SESSION_REPLACED end
 * the login as well; the others only end the room.
 */
enum class FatalRoomExitKind {
    BAN,
    DUPLICATE_LOGIN,
    SESSION_REPLACED,
    KICK,
    ROOM_CLOSED,
    GENERIC
}
