/*
 * Lists the three moderation actions a PendingModDialog can carry.
 */
package com.example.squarechatmobile

internal enum class ModDialogAction {
    KICK,
    BAN,
    PURGE_LOCK
}
