package com.example.squarechatmobile.data

import java.io.File

/**
 * Success only for a file whose SHA-256 matched the manifest.
 */
sealed class ApkDownloadResult {
    data class Success(val file: File) : ApkDownloadResult()
    data class Error(val message: String) : ApkDownloadResult()
}
