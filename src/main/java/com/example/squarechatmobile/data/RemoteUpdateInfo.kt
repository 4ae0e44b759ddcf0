package com.example.squarechatmobile.data

/**
 * The update manifest. A null minSupportedVersionCode never forces the update; apkUrl is absolute
 * and sha256 is the APK's hex digest.
 */
data class RemoteUpdateInfo(
    val appId: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long?,
    val mandatory: Boolean,
    val apkUrl: String,
    val sha256: String
)
