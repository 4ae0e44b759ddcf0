package com.example.squarechatmobile

import com.example.squarechatmobile.data.RemoteUpdateInfo

/**
 * What the update dialog shows. apkPath is set only once the download is verified.
 */
data class AppUpdateDialogState(
    val remoteInfo: RemoteUpdateInfo,
    val isDownloading: Boolean = false,
    val isDownloaded: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val apkPath: String? = null
)
