/*
 * Outcomes of an update check: an offer with the installed version and the manifest, an up-to-date
 * report naming the installed and latest versions, or an error with its message.
 */
package com.example.squarechatmobile.data

/**
 * UpdateAvailable carries the manifest with its effective mandatory flag.
 */
sealed class UpdateCheckResult {
    data class UpdateAvailable(
        val installedVersionCode: Long,
        val installedVersionName: String,
        val manifest: RemoteUpdateInfo
    ) : UpdateCheckResult()

    data class UpToDate(
        val installedVersionCode: Long,
        val installedVersionName: String,
        val latestVersionCode: Long,
        val latestVersionName: String
    ) : UpdateCheckResult()

    data class Error(val message: String) : UpdateCheckResult()
}
