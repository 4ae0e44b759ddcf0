/*
 * Pairs a moderation action with an optional target username and minutes.
 */
package com.example.squarechatmobile

internal data class PendingModDialog(
    val action: ModDialogAction,
    val targetUsername: String? = null,
    val minutes: Int? = null
)
