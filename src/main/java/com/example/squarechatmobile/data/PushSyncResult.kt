package com.example.squarechatmobile.data

/**
 * Skipped: no credentials. AlreadyRegistered: the same registration succeeded less than a minute
 * ago, so no call was made.
 */
sealed class PushSyncResult {
    data object Skipped : PushSyncResult()
    data object NotConfigured : PushSyncResult()
    data object AlreadyRegistered : PushSyncResult()
    data object Registered : PushSyncResult()
    data class Error(val message: String) : PushSyncResult()
}
