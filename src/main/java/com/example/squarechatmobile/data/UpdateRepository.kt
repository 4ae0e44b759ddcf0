/*
 * Fetches and validates the JSON update manifest, checks for Wi-Fi, and downloads the APK the
 * manifest names while hashing it. fetchLatestManifest parses the body through parseManifest,
 * whose RemoteUpdateInfo carries the resolved absolute apkUrl and the lowercased sha256.
 * downloadApk then uses these for its URL, file name and checksum comparison. Both suspend calls
 * run on the IO dispatcher and report failures as Error values instead of throwing.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the update manifest and downloads the APK it names. Downloads land in cache/updates, which
 * is where the install's FileProvider looks.
 */
class UpdateRepository {

    suspend fun fetchLatestManifest(url: String): UpdateFetchResult = withContext(Dispatchers.IO) {
        try {
            // The cast fails for URLs that are not HTTP or HTTPS; that exception, like timeouts
            // and I/O errors, lands in the outer catch.
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts are in milliseconds, so a stalled server fails the fetch after
                // about 12 seconds per phase.
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-SquareChat-Client", "android")
                setRequestProperty("X-SquareChat-App-Version-Code", "20017")
                setRequestProperty("X-SquareChat-App-Version-Name", "2.0.15")
            }
            val code: Int
            val body: String
            try {
                code = connection.responseCode
                // Error bodies come from errorStream, which can be null; orEmpty then leaves an
                // empty body.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                // Disconnecting in finally releases the connection even when reading the body
                // throws.
                connection.disconnect()
            }
            if (code !in 200..299) {
                return@withContext UpdateFetchResult.Error("Update-manifest ophalen mislukt (HTTP $code).")
            }
            // A 2xx body that parses but lacks a required key also ends up here as invalid.
            val info = parseManifest(body, url)
                ?: return@withContext UpdateFetchResult.Error("Update-manifest is ongeldig.")
            UpdateFetchResult.Success(info)
        } catch (e: Exception) {
            // A blank or missing exception message falls back to the generic Dutch text.
            UpdateFetchResult.Error(e.message?.takeIf { it.isNotBlank() } ?: "Update-manifest ophalen mislukt.")
        }
    }

    /**
     * True only when the active network reports a Wi-Fi transport; a missing service, no active
     * network or unknown capabilities all give false.
     */
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Downloads to cache/updates/squarechat-<versionCode>.apk and checks the SHA-256 while
     * writing. On a mismatch or any failure the file is deleted.
     */
    suspend fun downloadApk(context: Context, info: RemoteUpdateInfo): ApkDownloadResult = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates")
        // The version code in the name keeps releases apart, and a repeated download of the same
        // version overwrites the same file.
        val target = File(dir, "squarechat-${info.versionCode}.apk")
        try {
            // mkdirs runs only when the directory is absent.
            if (!dir.isDirectory && !dir.mkdirs()) {
                return@withContext ApkDownloadResult.Error("Downloadmap aanmaken mislukt.")
            }
            val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                // The read timeout applies to each read, not to the whole download, so a slow but
                // steady transfer is not cut off.
                readTimeout = 60_000
                setRequestProperty("X-SquareChat-Client", "android")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    return@withContext ApkDownloadResult.Error("APK downloaden mislukt (HTTP $code).")
                }
                // The same bytes are hashed as they are written, so the file is never read a
                // second time; use closes both streams before the digest is checked.
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Each byte becomes two lowercase hex digits, negative bytes included: byte -1 gives
            // "ff", so a 32-byte digest gives 64 characters.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The expected value is trimmed and compared without regard to case, so stray spaces
            // or capitals still match.
            if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
                target.delete()
                return@withContext ApkDownloadResult.Error("SHA-256 van de APK klopt niet. De download is verwijderd.")
            }
            ApkDownloadResult.Success(target)
        } catch (e: Exception) {
            // Any exception, including one from the cast or from writing, removes a partial file.
            target.delete()
            ApkDownloadResult.Error(e.message?.takeIf { it.isNotBlank() } ?: "APK downloaden mislukt.")
        }
    }

    /**
     * Null when a required key is missing. A relative apkUrl is resolved against the manifest's
     * own URL.
     */
    private fun parseManifest(body: String, manifestUrl: String): RemoteUpdateInfo? {
        // Malformed JSON gives null instead of an exception.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val appId = json.optString("appId").trim()
        // For missing keys, optString yields "" and optLong yields -1, which the blank and
        // negative checks below reject.
        val versionCode = json.optLong("versionCode", -1L)
        val apkUrl = json.optString("apkUrl").trim()
        val sha256 = json.optString("sha256").trim().lowercase(Locale.ROOT)
        if (appId.isBlank() || versionCode < 0 || apkUrl.isBlank() || sha256.isBlank()) return null
        // A present, non-null value that is negative or not a number becomes null, so it never
        // forces an update.
        val minSupported = if (json.has("minSupportedVersionCode") && !json.isNull("minSupportedVersionCode")) {
            json.optLong("minSupportedVersionCode", -1L).takeIf { it >= 0 }
        } else {
            null
        }
        return RemoteUpdateInfo(
            appId = appId,
            channel = json.optString("channel").trim(),
            versionCode = versionCode,
            versionName = json.optString("versionName").trim().ifBlank { versionCode.toString() },
            minSupportedVersionCode = minSupported,
            mandatory = json.optBoolean("mandatory", false),
            apkUrl = URL(URL(manifestUrl), apkUrl).toString(),
            sha256 = sha256
        )
    }
}
