/*
 * Downloads an app update APK and shows each stage in the dialog state. An optional update is
 * refused when Wi-Fi is not connected, and an error is shown. Otherwise the state first shows a
 * downloading status, then either the repository's error message or the downloaded file's path,
 * ready for the user to confirm installation. Each write copies the caller's currentState, not the
 * latest dialog value.
 */
package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.ApkDownloadResult
import com.example.squarechatmobile.data.UpdateRepository

internal suspend fun downloadAppUpdate(currentState: AppUpdateDialogState, updateRepository: UpdateRepository, context: Context, dialogWorld: World, updateDialogState: MutableState<AppUpdateDialogState?>) {
  // Optional updates may only be downloaded over Wi-Fi
  if (!currentState.remoteInfo.mandatory && !updateRepository.isWifiConnected(context)) {
    // Only the status and error change here, so the download flags and apkPath keep whatever
    // currentState held.
    updateDialogState.value = currentState.copy(
      statusMessage = null,
      errorMessage = tr(dialogWorld, "Downloaden mag alleen via wifi.", "Downloading is allowed on Wi-Fi only.")
    )
    return
  }
  // apkPath and isDownloaded are reset before the call, so no path from an earlier download is
  // offered while this one runs.
  updateDialogState.value = currentState.copy(
    isDownloading = true,
    isDownloaded = false,
    statusMessage = tr(dialogWorld, "APK wordt gedownload en gecontroleerd...", "Downloading and verifying APK..."),
    errorMessage = null,
    apkPath = null
  )
  when (val result = updateRepository.downloadApk(context, currentState.remoteInfo)) {
    is ApkDownloadResult.Error -> {
      updateDialogState.value = currentState.copy(
        isDownloading = false,
        isDownloaded = false,
        statusMessage = null,
        errorMessage = result.message,
        apkPath = null
      )
    }
    is ApkDownloadResult.Success -> {
      updateDialogState.value = currentState.copy(
        isDownloading = false,
        isDownloaded = true,
        statusMessage = tr(dialogWorld, "APK is gedownload en gecontroleerd. Bevestig nu de installatie.", "The APK has been downloaded and verified. Confirm the installation now."),
        errorMessage = null,
        apkPath = result.file.absolutePath
      )
    }
  }
}
