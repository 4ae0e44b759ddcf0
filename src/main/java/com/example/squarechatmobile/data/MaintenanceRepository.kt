/*
 * Checks whether the server is in maintenance mode, and lets an owner log in, read the maintenance
 * state and switch it on or off. Each public suspend method runs on the IO dispatcher and sends
 * one JSON request through request. It then maps the status code and parsed JSON to a result type,
 * and any exception becomes an Error. ownerLogin has to come first, because the
 * OwnerMaintenanceSession it returns is what ownerStatus and setMaintenance send back through
 * ownerRequest.
 */
package com.example.squarechatmobile.data

import com.example.squarechatmobile.network.serverAddress
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MaintenanceRepository(
    private val baseUrl: String = serverAddress("https://app.example")
) {
    /**
     * The maintenance check runs before the plain 503 check, so a maintenance 503 becomes Closed
     * rather than Error. Any other 503 is an Error, and every other code, including 4xx and 500,
     * counts as Open.
     */
    suspend fun probe(): MaintenanceProbeResult = withContext(Dispatchers.IO) {
        try {
            val response = request(method = "GET", path = "/api/mobile/rooms?world=nl&maintenance_probe=1")
            if (MaintenanceSignal.reportIfMaintenanceResponse(response.code, response.body)) {
                MaintenanceProbeResult.Closed(message = extractMessage(response.body).ifBlank { MaintenanceSignal.cleanMaintenanceMessage(null) })
            } else if (response.code == 503) {
                MaintenanceProbeResult.Error(message = extractMessage(response.body).ifBlank { "SquareChat reageert tijdelijk niet." })
            } else {
                MaintenanceProbeResult.Open
            }
        } catch (error: Exception) {
            // Connect, timeout and write failures rethrown by request end up here; a null or blank
            // exception message falls back to a fixed text.
            MaintenanceProbeResult.Error(message = error.message?.takeIf { it.isNotBlank() } ?: "Kan SquareChat niet bereiken.")
        }
    }

    suspend fun ownerLogin(username: String, password: String): OwnerLoginResult = withContext(Dispatchers.IO) {
        val cleanUser = username.trim()
        // The username is trimmed but the password is sent exactly as typed, and blank input
        // returns Error without any network call.
        if (cleanUser.isBlank() || password.isBlank()) {
            return@withContext OwnerLoginResult.Error("Vul username en wachtwoord in.")
        }
        try {
            val response = request(
                method = "POST",
                path = "/api/owner/direct-login",
                payload = JSONObject().apply {
                    put("username", cleanUser)
                    put("password", password)
                }
            )
            val parsed = parseObject(response.body)
            // Success needs a 2xx code, success=true and a non-blank token, so a 200 with
            // success=true and token "  " is still an Error. Once the ?. check has passed, parsed
            // is known to be non-null, which is why later lines use it directly.
            if (response.code !in 200..299 || parsed?.optBoolean("success") != true || parsed.optString("token").trim().isBlank()) {
                return@withContext OwnerLoginResult.Error(extractMessage(response.body).ifBlank { "Owner-login mislukt." })
            }
            OwnerLoginResult.Success(
                session = OwnerMaintenanceSession(
                    username = parsed.optString("username").trim().ifBlank { cleanUser },
                    token = parsed.optString("token").trim()
                )
            )
        } catch (error: Exception) {
            OwnerLoginResult.Error(error.message?.takeIf { it.isNotBlank() } ?: "Owner-login mislukt.")
        }
    }

    suspend fun ownerStatus(session: OwnerMaintenanceSession): OwnerMaintenanceStatusResult = withContext(Dispatchers.IO) {
        try {
            val response = ownerRequest(path = "/api/owner/maintenance/status", session = session)
            val parsed = parseObject(response.body)
            // An empty or non-JSON body makes parsed null, so this takes the Error path even on a
            // 2xx code.
            if (response.code !in 200..299 || parsed?.optBoolean("success") != true) {
                return@withContext OwnerMaintenanceStatusResult.Error(extractMessage(response.body).ifBlank { "Onderhoudsstatus laden mislukt." })
            }
            OwnerMaintenanceStatusResult.Success(parseMaintenanceState(parsed.optJSONObject("state")))
        } catch (error: Exception) {
            OwnerMaintenanceStatusResult.Error(error.message?.takeIf { it.isNotBlank() } ?: "Onderhoudsstatus laden mislukt.")
        }
    }

    suspend fun setMaintenance(
        session: OwnerMaintenanceSession,
        enabled: Boolean,
        confirmation: String
    ): OwnerMaintenanceSetResult = withContext(Dispatchers.IO) {
        try {
            val response = ownerRequest(
                path = "/api/owner/maintenance/set",
                session = session,
                extra = JSONObject().apply {
                    put("enabled", enabled)
                    put("confirmation", confirmation)
                }
            )
            val parsed = parseObject(response.body)
            if (response.code !in 200..299 || parsed?.optBoolean("success") != true) {
                return@withContext OwnerMaintenanceSetResult.Error(extractMessage(response.body).ifBlank { "Onderhoudsstand wijzigen mislukt." })
            }
            OwnerMaintenanceSetResult.Success(
                state = parseMaintenanceState(parsed.optJSONObject("state")),
                disconnectedSockets = parsed.optInt("disconnectedSockets", 0)
            )
        } catch (error: Exception) {
            OwnerMaintenanceSetResult.Error(error.message?.takeIf { it.isNotBlank() } ?: "Onderhoudsstand wijzigen mislukt.")
        }
    }

    private fun ownerRequest(path: String, session: OwnerMaintenanceSession, extra: JSONObject? = null): RawResponse {
        val body = JSONObject().apply {
            put("username", session.username)
            put("token", session.token)
            // The extra keys are copied after username and token, so an extra key with either name
            // would overwrite the session value.
            extra?.keys()?.forEach { key -> put(key, extra.opt(key)) }
        }
        return request(method = "POST", path = path, payload = body)
    }

    private fun request(method: String, path: String, payload: JSONObject? = null): RawResponse {
        // Trimming both sides means a base ending in "/" and a path starting with "/" are joined
        // with exactly one slash.
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 12_000
            // Redirects are not followed, so a 3xx response is returned with its own code and
            // body.
            instanceFollowRedirects = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-SquareChat-Client", "android")
            setRequestProperty("X-SquareChat-App-Version-Code", "20017")
            setRequestProperty("X-SquareChat-App-Version-Name", "2.0.15")
        }
        val code = try {
            if (method == "POST" && payload != null) {
                // Only a POST with a payload writes a body, and doOutput must be set before the
                // output stream is opened.
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }
            }
            connection.responseCode
        } catch (error: Exception) {
            // The connection is closed before the error is rethrown, so the callers' catch blocks
            // can turn it into an Error result.
            connection.disconnect()
            throw error
        }
        // A failure while reading the body yields an empty body instead of an error.
        val body = try {
            // Non-2xx bodies come from errorStream, which can be null; in that case the body is an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (error: Exception) {
            ""
        } finally {
            connection.disconnect()
        }
        return RawResponse(code = code, body = body)
    }

    /**
     * Returns null for empty, invalid or non-object JSON instead of throwing.
     */
    private fun parseObject(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    private fun extractMessage(body: String): String {
        val parsed = parseObject(body)
        // message wins over error. For example, {"message":" ","error":"bad"} gives "bad", and a
        // non-JSON body gives "".
        return listOf(parsed?.optString("message"), parsed?.optString("error"))
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()
            .trim()
    }

    /**
     * A null root gives enabled false, zero for both timestamps and an empty enabledBy.
     */
    private fun parseMaintenanceState(root: JSONObject?): MaintenanceState {
        return MaintenanceState(
            enabled = root?.optBoolean("enabled") == true,
            enabledAt = root?.optLong("enabledAt", 0L) ?: 0L,
            enabledBy = root?.optString("enabledBy").orEmpty().trim(),
            updatedAt = root?.optLong("updatedAt", 0L) ?: 0L
        )
    }

    private data class RawResponse(
        val code: Int,
        val body: String
    )
}
