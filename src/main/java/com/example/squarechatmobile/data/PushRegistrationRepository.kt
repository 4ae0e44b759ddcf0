/*
 * Keeps this device's push registration on the chat server in step with the logged-in user.
 * syncLoggedInUser gets a token from the PushGateway and compares it with the last successful
 * registration stored in private shared preferences. It skips the register POST only when nothing
 * changed and the last success is under a minute old; a successful reply writes the new snapshot
 * back. unregisterLoggedInUser posts to the unregister endpoint and clears that snapshot, and
 * cacheIncomingToken stores a new token while clearing it so the next sync reaches the network.
 * The same preferences also hold a random install id, sent as deviceId, and the
 * notification-prompt flag.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.example.squarechatmobile.network.serverAddress
import com.example.squarechatmobile.push.PushGateway
import com.example.squarechatmobile.push.PushGatewayTokenResult
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PushRegistrationRepository(
    private val context: Context,
    private val gateway: PushGateway,
    private val baseUrl: String = serverAddress(DEFAULT_BASE_URL)
) {
    /**
     * Single preferences file for the registration snapshot, the cached token, the install id and
     * the prompt flag; apply() updates its in-memory values at once, so later reads in this
     * process see them even before the disk write.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Serialises syncLoggedInUser so the compare-then-register sequence runs for one caller at a
     * time.
     */
    private val syncMutex = Mutex()

    suspend fun syncLoggedInUser(
        username: String,
        authToken: String,
        world: String?
    ): PushSyncResult = withContext(Dispatchers.IO) {
        // A second caller waiting here sees the snapshot written by the first and normally returns
        // AlreadyRegistered instead of posting again.
        syncMutex.withLock {
            val cleanUsername = username.trim()
            val cleanToken = authToken.trim()
            if (cleanUsername.isBlank() || cleanToken.isBlank()) {
                // Blank credentials return before the gateway is asked for a token.
                return@withLock PushSyncResult.Skipped
            }

            when (val tokenResult = gateway.getPushToken()) {
                is PushGatewayTokenResult.Success -> {
                    val provider = gateway.providerId.trim().lowercase()
                    val pushToken = tokenResult.token.trim()
                    // Example: " Alpha " becomes "alpha", and "  " becomes null, which is compared
                    // and stored as "".
                    val normalizedWorld = world?.trim()?.lowercase()?.ifBlank { null }
                    // Is 0 when the package lookup fails, so such builds still compare equal to
                    // each other.
                    val appVersionCode = getAppVersionCode()
                    // The gateway reported success but gave nothing usable, so it counts as not
                    // configured.
                    if (provider.isBlank() || pushToken.isBlank()) {
                        return@withLock PushSyncResult.NotConfigured
                    }

                    val now = System.currentTimeMillis()
                    // 0 means no successful sync has been recorded.
                    val lastSuccessfulSyncAt = prefs.getLong(KEY_LAST_SUCCESSFUL_SYNC_AT, 0L)
                    // All five values must match the stored snapshot; world is compared against ""
                    // because a null world is stored as "".
                    val alreadyRegistered =
                        prefs.getString(KEY_LAST_REGISTERED_USERNAME, null) == cleanUsername &&
                            prefs.getString(KEY_LAST_REGISTERED_PROVIDER, null) == provider &&
                            prefs.getString(KEY_LAST_REGISTERED_PUSH_TOKEN, null) == pushToken &&
                            prefs.getString(KEY_LAST_REGISTERED_WORLD, null) == (normalizedWorld ?: "") &&
                            prefs.getLong(KEY_LAST_REGISTERED_APP_VERSION_CODE, -1L) == appVersionCode

                    // Unchanged registration synced recently: skip the network call
                    if (alreadyRegistered && lastSuccessfulSyncAt > 0L &&
                            now >= lastSuccessfulSyncAt &&
                            (now - lastSuccessfulSyncAt) < MIN_SUCCESSFUL_SYNC_INTERVAL_MS
                    ) {
                        // Example: last success at 1,000,000 ms and now at 1,030,000 gives 30,000
                        // < 60,000, so this returns; at 1,070,000 the gap is 70,000 and the device
                        // registers again. A clock that moved backwards also forces a new
                        // registration.
                        return@withLock PushSyncResult.AlreadyRegistered
                    }

                    // The timestamp passed is the time of this decision, not of the server reply,
                    // and is stored only on success.
                    registerPushDevice(
                        username = cleanUsername,
                        authToken = cleanToken,
                        provider = provider,
                        pushToken = pushToken,
                        world = normalizedWorld,
                        appVersionCode = appVersionCode,
                        successfulSyncAt = now
                    )
                }

                is PushGatewayTokenResult.Error -> {
                    PushSyncResult.Error(tokenResult.message)
                }

                PushGatewayTokenResult.NotConfigured -> {
                    PushSyncResult.NotConfigured
                }
            }
        }
    }

    /**
     * Does not take syncMutex, returns true only for a 2xx reply, and never reads the response
     * body.
     */
    suspend fun unregisterLoggedInUser(username: String, authToken: String): Boolean = withContext(Dispatchers.IO) {
        val cleanUsername = username.trim()
        val cleanToken = authToken.trim()
        if (cleanUsername.isBlank() || cleanToken.isBlank()) {
            return@withContext false
        }

        try {
            val url = URL(baseUrl.trimEnd('/') + "/api/mobile/push/unregister")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            try {
                val body = JSONObject().apply {
                    put("username", cleanUsername)
                    put("token", cleanToken)
                    put("provider", gateway.providerId)
                    // Uses the last cached push token, or JSON null if none was ever cached.
                    put("pushToken", prefs.getString(KEY_CACHED_PUSH_TOKEN, null) ?: JSONObject.NULL)
                    // Creates and stores an install id if none exists yet.
                    put("deviceId", getOrCreateInstallId())
                }

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }

                val responseCode = connection.responseCode
                // On failure the stored snapshot stays, so a sync inside the interval can still
                // short-circuit.
                if (responseCode !in 200..299) {
                    return@withContext false
                }

                // Clears only the snapshot; the cached token and install id stay for later
                // requests.
                prefs.edit()
                    .remove(KEY_LAST_REGISTERED_USERNAME)
                    .remove(KEY_LAST_REGISTERED_PROVIDER)
                    .remove(KEY_LAST_REGISTERED_PUSH_TOKEN)
                    .remove(KEY_LAST_REGISTERED_WORLD)
                    .remove(KEY_LAST_REGISTERED_APP_VERSION_CODE)
                    .remove(KEY_LAST_SUCCESSFUL_SYNC_AT)
                    .apply()
                true
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            // Any failure, such as a bad URL, timeout or I/O error, is reported as false.
            false
        }
    }

    /**
     * Stores a newly received token and wipes the snapshot so the next syncLoggedInUser cannot
     * return AlreadyRegistered; blank input leaves everything untouched.
     */
    fun cacheIncomingToken(providerId: String, token: String) {
        val provider = providerId.trim().lowercase()
        val pushToken = token.trim()
        if (provider.isBlank() || pushToken.isBlank()) {
            return
        }

        prefs.edit()
            .putString(KEY_CACHED_PROVIDER, provider)
            .putString(KEY_CACHED_PUSH_TOKEN, pushToken)
            .remove(KEY_LAST_REGISTERED_USERNAME)
            .remove(KEY_LAST_REGISTERED_PROVIDER)
            .remove(KEY_LAST_REGISTERED_PUSH_TOKEN)
            .remove(KEY_LAST_REGISTERED_WORLD)
            .remove(KEY_LAST_REGISTERED_APP_VERSION_CODE)
            .remove(KEY_LAST_SUCCESSFUL_SYNC_AT)
            .apply()
    }

    fun wasNotificationPermissionPrompted(): Boolean {
        // False until markNotificationPermissionPrompted has run.
        return prefs.getBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, false)
    }

    fun markNotificationPermissionPrompted() {
        prefs.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, true).apply()
    }

    /**
     * Called only from syncLoggedInUser, so it runs on the IO dispatcher while syncMutex is held.
     */
    private fun registerPushDevice(
        username: String,
        authToken: String,
        provider: String,
        pushToken: String,
        world: String?,
        appVersionCode: Long,
        successfulSyncAt: Long
    ): PushSyncResult {
        return try {
            val url = URL(baseUrl.trimEnd('/') + "/api/mobile/push/register")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            try {
                val body = JSONObject().apply {
                    put("username", username)
                    put("token", authToken)
                    put("provider", provider)
                    put("pushToken", pushToken)
                    put("platform", "android")
                    put("deviceId", getOrCreateInstallId())
                    put("deviceModel", buildDeviceModel())
                    // Example: API level 34 gives "android-34".
                    put("deviceOs", "android-${Build.VERSION.SDK_INT}")
                    put("appVersion", getAppVersionName())
                    put("appVersionCode", appVersionCode)
                    put("world", world ?: JSONObject.NULL)
                }

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }

                val responseCode = connection.responseCode
                // When errorStream is null the fallback inputStream throws for an error status,
                // and the catch below turns that into an Error result.
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream ?: connection.inputStream
                }
                val responseText = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                val json = toJsonObjectOrNull(responseText)
                // Success is decided by the JSON "success" flag, not the status code; a 2xx reply
                // without it is an Error.
                if (json?.optBoolean("success", false) == true) {
                    // The written snapshot is what the next sync compares against, with a null
                    // world saved as "".
                    prefs.edit()
                        .putString(KEY_CACHED_PROVIDER, provider)
                        .putString(KEY_CACHED_PUSH_TOKEN, pushToken)
                        .putString(KEY_LAST_REGISTERED_USERNAME, username)
                        .putString(KEY_LAST_REGISTERED_PROVIDER, provider)
                        .putString(KEY_LAST_REGISTERED_PUSH_TOKEN, pushToken)
                        .putString(KEY_LAST_REGISTERED_WORLD, world ?: "")
                        .putLong(KEY_LAST_REGISTERED_APP_VERSION_CODE, appVersionCode)
                        .putLong(KEY_LAST_SUCCESSFUL_SYNC_AT, successfulSyncAt)
                        .apply()
                    PushSyncResult.Registered
                } else {
                    // A blank or absent server message falls back to the fixed text.
                    val errorMessage = json?.optString("message")?.trim().orEmpty()
                    PushSyncResult.Error(errorMessage.ifBlank { "Push-apparaat registreren mislukt." })
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Exceptions without a message use the same fixed text.
            PushSyncResult.Error(e.message ?: "Push-apparaat registreren mislukt.")
        }
    }

    /**
     * Generated once and reused, so the server sees a stable deviceId; a blank stored value is
     * replaced with a new UUID.
     */
    private fun getOrCreateInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)?.trim().orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, created).apply()
        return created
    }

    private fun buildDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // Example: "Google" and "Pixel 8" give "Google Pixel 8"; if both are blank the result is
        // "Android", and it is cut to 120 characters.
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }
            .take(120)
    }

    private fun getAppVersionName(): String {
        return try {
            val packageInfo = getPackageInfo()
            // A missing or blank versionName, or a failed lookup, yields "unknown".
            packageInfo.versionName?.trim().orEmpty().ifBlank { "unknown" }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun getAppVersionCode(): Long {
        return try {
            val packageInfo = getPackageInfo()
            // From Android P on, longVersionCode also carries the major version bits; older
            // releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun getPackageInfo(): PackageInfo {
        // Android 13 and later take the flags object; earlier releases use the int overload,
        // deprecated from then on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    /**
     * Returns null for bodies that are not a JSON object, such as an empty reply or an HTML error
     * page.
     */
    private fun toJsonObjectOrNull(raw: String): JSONObject? {
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "squarechat_push_prefs"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_CACHED_PROVIDER = "cached_provider"
        private const val KEY_CACHED_PUSH_TOKEN = "cached_push_token"
        private const val KEY_LAST_REGISTERED_USERNAME = "last_registered_username"
        private const val KEY_LAST_REGISTERED_PROVIDER = "last_registered_provider"
        private const val KEY_LAST_REGISTERED_PUSH_TOKEN = "last_registered_push_token"
        private const val KEY_LAST_REGISTERED_WORLD = "last_registered_world"
        private const val KEY_LAST_REGISTERED_APP_VERSION_CODE = "last_registered_app_version_code"
        private const val KEY_LAST_SUCCESSFUL_SYNC_AT = "last_successful_sync_at"
        private const val KEY_NOTIFICATION_PERMISSION_PROMPTED = "notification_permission_prompted"
        /**
         * Minimum age of the last success before an unchanged registration is sent again.
         */
        private const val MIN_SUCCESSFUL_SYNC_INTERVAL_MS = 60_000L
        /**
         * Default handed to serverAddress for the constructor's baseUrl.
         */
        private const val DEFAULT_BASE_URL = "https://www.chatservice.example"
    }
}
