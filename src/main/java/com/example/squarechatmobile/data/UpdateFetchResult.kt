/*
 * Outcome of fetching the manifest: the parsed manifest or an error message.
 */
package com.example.squarechatmobile.data

sealed class UpdateFetchResult {
    data class Success(val info: RemoteUpdateInfo) : UpdateFetchResult()
    data class Error(val message: String) : UpdateFetchResult()
}
