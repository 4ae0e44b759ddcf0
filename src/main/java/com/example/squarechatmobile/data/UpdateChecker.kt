/*
 * Compares the installed app version with a remote update manifest fetched through
 * UpdateRepository, and reports an error, an available update or an up-to-date state. check reads
 * the installed version first, then fetches the manifest. It rejects the manifest if its appId
 * differs from this package or its channel differs, ignoring case, from the expected channel. It
 * forces the update to be mandatory when the installed code is below the manifest's minimum. The
 * installed version comes from PackageManager, using the call that fits each platform level.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.example.squarechatmobile.network.serverAddress

class UpdateChecker(
    private val context: Context,
    private val repository: UpdateRepository = UpdateRepository()
) {

    private data class InstalledVersion(
        val versionCode: Long,
        val versionName: String
    )

    suspend fun check(
        manifestUrl: String = serverAddress("https://appserver.example/mobile/android/latest.json"),
        expectedChannel: String = "stable"
    ): UpdateCheckResult {
        val installed = getInstalledVersion()
        val result = repository.fetchLatestManifest(manifestUrl)

        return when (result) {
            is UpdateFetchResult.Error -> {
                UpdateCheckResult.Error(
                    message = result.message
                )
            }

            is UpdateFetchResult.Success -> {
                val manifest = result.info

                // Rejects a manifest meant for another package, so it can never trigger an update
                // prompt for this app.
                if (manifest.appId != context.packageName) {
                    return UpdateCheckResult.Error(
                        message = "Manifest appId komt niet overeen met app package."
                    )
                }

                if (!manifest.channel.equals(expectedChannel, ignoreCase = true)) {
                    return UpdateCheckResult.Error(
                        message = "Manifest channel komt niet overeen."
                    )
                }

                // A null minSupportedVersionCode means there is no minimum, so this rule forces
                // nothing; for example, installed 20017 with minimum 20020 gives true.
                val installedBelowMinimum = manifest.minSupportedVersionCode?.let { minimum ->
                    installed.versionCode < minimum
                } ?: false

                // copy keeps every other manifest field and can only turn mandatory on, never
                // clearing a flag the manifest already set.
                val effectiveManifest = manifest.copy(
                    mandatory = manifest.mandatory || installedBelowMinimum
                )

                // Only a strictly higher code counts as an update; an equal or lower manifest code
                // reports UpToDate with the manifest's values.
                if (effectiveManifest.versionCode > installed.versionCode) {
                    UpdateCheckResult.UpdateAvailable(
                        installedVersionCode = installed.versionCode,
                        installedVersionName = installed.versionName,
                        manifest = effectiveManifest
                    )
                } else {
                    UpdateCheckResult.UpToDate(
                        installedVersionCode = installed.versionCode,
                        installedVersionName = installed.versionName,
                        latestVersionCode = effectiveManifest.versionCode,
                        latestVersionName = effectiveManifest.versionName
                    )
                }
            }
        }
    }

    private fun getInstalledVersion(): InstalledVersion {
        val packageInfo = getPackageInfo()

        // longVersionCode exists from API 28 and includes the major version bits; older levels
        // only expose the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

        // A null or blank versionName falls back to the numeric code, so code 20017 with no name
        // is shown as "20017".
        val versionName = packageInfo
            .versionName
            ?.trim()
            .orEmpty()
            .ifBlank { versionCode.toString() }

        return InstalledVersion(
            versionCode = versionCode,
            versionName = versionName
        )
    }

    private fun getPackageInfo(): PackageInfo {
        // API 33 and above need the PackageInfoFlags overload; flags of 0 request no extra data
        // beyond the basic fields, version included.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
        }
    }
}
