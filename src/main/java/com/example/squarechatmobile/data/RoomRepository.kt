/*
 * Fetches the room list and the lobby member list, and joins rooms, over HTTP with JSON. Each
 * suspend function runs on the IO dispatcher and returns a success or error result instead of
 * throwing. Room fetching and joining walk an ordered list of candidate endpoints and stop at the
 * first 2xx reply, a maintenance reply or a 401/403; every other failure only records the last
 * error, which is reported at the end along with the paths tried. Every call goes through request,
 * which sets the auth and world headers, follows same-host redirects by hand and reduces the reply
 * to an HttpResult. The parse helpers read loosely shaped JSON by trying several key names in
 * order and filling defaults.
 */
package com.example.squarechatmobile.data

import com.example.squarechatmobile.network.serverAddress
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Every endpoint URL is baseUrl with a path appended, and buildTriedMessage strips this same
 * prefix again for display.
 */
class RoomRepository(
    private val baseUrl: String = serverAddress("https://www.chatapp.example")
) {

    /**
     * A token that is blank after trimming returns an error before any network call; otherwise the
     * candidate URLs are tried strictly in order, e.g. a 404 from the first and a 200 from the
     * second yields the second's rooms.
     */
    suspend fun fetchRooms(token: String, world: String): RoomFetchResult = withContext(Dispatchers.IO) {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return@withContext RoomFetchResult.Error("Geen sessietoken gevonden.")
        }

        val urls = buildRoomFetchUrls(world)
        val tried = mutableListOf<String>()
        var lastError = "Rooms ophalen mislukt."

        for (url in urls) {
            tried += url
            try {
                val result = request(method = "GET", urlString = url, token = cleanToken, world = world)

                // Maintenance ends the whole search at once, before the status code is looked at.
                if (result.maintenance) {
                    return@withContext RoomFetchResult.Error(
                        result.errorMessage ?: "SquareChat is tijdelijk gesloten voor onderhoud."
                    )
                }

                if (result.code !in 200..299) {
                    // An auth rejection also stops the loop instead of moving on to the next
                    // endpoint.
                    if (result.code == 401 || result.code == 403) {
                        return@withContext RoomFetchResult.Error(result.errorMessage ?: "Niet ingelogd.")
                    }
                    lastError = result.errorMessage ?: "HTTP ${result.code}"
                    continue
                }

                // A 2xx body that is not JSON, or has no recognisable array, gives an empty list
                // and still counts as success.
                val rooms = parseRooms(result.body)
                return@withContext RoomFetchResult.Success(rooms)
            } catch (ex: Exception) {
                // Connection errors and timeouts only overwrite lastError, so the loop carries on
                // with the next URL.
                lastError = ex.message ?: "Onbekende fout bij rooms ophalen."
            }
        }

        // Reached only when no URL produced a 2xx, maintenance or auth result.
        RoomFetchResult.Error(buildTriedMessage(lastError, tried))
    }

    /**
     * Uses a single endpoint with no fallback list. A blank world becomes "nl", and audience is
     * sent only if it equals "teen" or "adult" after trimming and lowercasing, so " Teen" is sent
     * as "teen" and "kids" is left out.
     */
    suspend fun fetchLobbyMembers(username: String, token: String, world: String, audience: String?): LobbyMembersResult = withContext(Dispatchers.IO) {
        val user = username.trim()
        val cleanToken = token.trim()
        val targetWorld = world.trim().lowercase().ifBlank { "nl" }
        val targetAudience = audience?.trim()?.lowercase().orEmpty()
        if (user.isBlank() || cleanToken.isBlank()) {
            return@withContext LobbyMembersResult.Error("Geen sessietoken gevonden.")
        }

        val body = JSONObject().apply {
            put("username", user)
            put("token", cleanToken)
            put("world", targetWorld)
            if (targetAudience == "teen" || targetAudience == "adult") put("audience", targetAudience)
        }.toString()

        try {
            val result = request(method = "POST", urlString = "$baseUrl/api/lobby/members", token = cleanToken, world = targetWorld, jsonBody = body)
            if (result.maintenance) {
                return@withContext LobbyMembersResult.Error(result.errorMessage ?: "SquareChat is tijdelijk gesloten voor onderhoud.")
            }
            if (result.code !in 200..299) {
                return@withContext if (result.code == 401 || result.code == 403) {
                    LobbyMembersResult.Error(result.errorMessage ?: "Niet ingelogd.")
                } else {
                    LobbyMembersResult.Error(result.errorMessage ?: "HTTP ${result.code}")
                }
            }

            // Even a 2xx reply fails here unless its body is a JSON object whose success flag is
            // true.
            val root = parseAnyJson(result.body) as? JSONObject ?: return@withContext LobbyMembersResult.Error("Ledenlijst lezen mislukt.")
            if (!root.optBoolean("success", false)) {
                // The error text comes from message, then error, then a fixed fallback.
                return@withContext LobbyMembersResult.Error(firstNonBlank(root.optString("message"), root.optString("error"), "Ledenlijst ophalen mislukt."))
            }
            LobbyMembersResult.Success(parseLobbyMembers(root))
        } catch (ex: Exception) {
            LobbyMembersResult.Error(ex.message ?: "Onbekende fout bij ledenlijst ophalen.")
        }
    }

    /**
     * Room and token are trimmed and validated first; the candidate URLs are then tried in order
     * with the same stop rules as fetchRooms.
     */
    suspend fun joinRoom(token: String, world: String, roomId: String): JoinRoomResult = withContext(Dispatchers.IO) {
        val cleanToken = token.trim()
        val room = roomId.trim()
        if (cleanToken.isBlank()) {
            return@withContext JoinRoomResult.Error("Geen sessietoken gevonden.")
        }
        if (room.isBlank()) {
            return@withContext JoinRoomResult.Error("Geen room geselecteerd.")
        }

        val urls = buildJoinUrls()
        val tried = mutableListOf<String>()
        var lastError = "Join mislukt."
        // The room id is repeated under five key names in one body; world goes in as passed,
        // without the trimming used for the lobby call.
        val body = JSONObject().apply {
            put("roomId", room)
            put("room_id", room)
            put("room", room)
            put("roomKey", room)
            put("id", room)
            put("world", world)
        }.toString()

        for (url in urls) {
            tried += url
            try {
                val result = request("POST", url, cleanToken, world, body)

                if (result.maintenance) {
                    return@withContext JoinRoomResult.Error(result.errorMessage ?: "SquareChat is tijdelijk gesloten voor onderhoud.")
                }

                if (result.code !in 200..299) {
                    if (result.code == 401 || result.code == 403) {
                        return@withContext JoinRoomResult.Error(result.errorMessage ?: "Niet ingelogd.")
                    }
                    lastError = result.errorMessage ?: "HTTP ${result.code}"
                    continue
                }

                // Any 2xx counts as a join, even with an empty or non-JSON body; in that case the
                // default message and the requested room id are used.
                val json = parseAnyJson(result.body)
                val message = when (json) {
                    is JSONObject -> json.optString("message").ifBlank { "Join gelukt." }
                    else -> "Join gelukt."
                }
                // The display name is taken from roomName, name or room in that order, and falls
                // back to the id that was sent.
                val roomName = if (json is JSONObject) {
                    firstNonBlank(
                        json.optString("roomName"),
                        json.optString("name"),
                        json.optString("room")
                    ).ifBlank { room }
                } else {
                    room
                }
                return@withContext JoinRoomResult.Success(message = message, roomId = room, roomName = roomName)
            } catch (ex: Exception) {
                lastError = ex.message ?: "Onbekende fout bij join."
            }
        }

        JoinRoomResult.Error(buildTriedMessage(lastError, tried))
    }

    /**
     * The world is lowercased and URL-encoded, and each endpoint is listed first with the world
     * query and then without it.
     */
    private fun buildRoomFetchUrls(world: String): List<String> {
        val normalizedWorld = world.trim().lowercase()
        val encodedWorld = URLEncoder.encode(normalizedWorld, "UTF-8")
        return listOf(
            "$baseUrl/api/mobile/rooms?world=$encodedWorld",
            "$baseUrl/api/mobile/rooms",
            "$baseUrl/api/rooms?world=$encodedWorld",
            "$baseUrl/api/rooms",
            "$baseUrl/api/rooms/list?world=$encodedWorld",
            "$baseUrl/api/rooms/list",
            "$baseUrl/api/room-list?world=$encodedWorld",
            "$baseUrl/api/room-list"
        ).distinct()
    }

    private fun buildJoinUrls(): List<String> = listOf(
        "$baseUrl/api/mobile/rooms/join",
        "$baseUrl/api/mobile/join-room",
        "$baseUrl/api/rooms/join",
        "$baseUrl/api/room/join",
        "$baseUrl/api/join-room"
    ).distinct()

    /**
     * A maintenance message is returned cleaned and without the URL list. Otherwise the tried
     * paths are appended, e.g. "HTTP 404 (Geprobeerd: /api/rooms?world=nl, /api/rooms)", and a URL
     * equal to baseUrl shows as "/".
     */
    private fun buildTriedMessage(baseMessage: String, triedUrls: List<String>): String {
        if (MaintenanceSignal.isMaintenanceMessage(baseMessage)) {
            return MaintenanceSignal.cleanMaintenanceMessage(baseMessage)
        }

        val shortUrls = triedUrls
            .map { it.removePrefix(baseUrl).ifBlank { "/" } }
            .distinct()
            .joinToString(", ")

        return if (shortUrls.isBlank()) baseMessage else "$baseMessage (Geprobeerd: $shortUrls)"
    }

    /**
     * Outcome of one request after redirects. errorMessage may be set even on 2xx when the body
     * has message-like text, so callers read it only on failure paths.
     */
    private data class HttpResult(
        val code: Int,
        val body: String,
        val errorMessage: String?,
        val maintenance: Boolean
    )

    /**
     * redirectDepth counts the redirects already followed in this chain; callers leave it at zero.
     */
    private fun request(
        method: String,
        urlString: String,
        token: String,
        world: String,
        jsonBody: String? = null,
        redirectDepth: Int = 0
    ): HttpResult {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            // Automatic redirects are off so that the same-host check in resolveRedirectTarget
            // decides every hop.
            instanceFollowRedirects = false
            requestMethod = method
            // Connecting and reading are each limited to 12 seconds, and a timeout surfaces as an
            // exception to the caller's catch.
            connectTimeout = 12000
            readTimeout = 12000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")

            // The session token is sent under every header name the server may expect.
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("x-auth-token", token)
            setRequestProperty("X-Auth-Token", token)
            setRequestProperty("x-session-token", token)
            setRequestProperty("token", token)

            setRequestProperty("x-world", world)
            setRequestProperty("X-World", world)
        }

        /**
         * The body is written only for POST, so a jsonBody passed with GET is ignored; it must be
         * written before responseCode, which sends the request.
         */
        if (method == "POST" && jsonBody != null) {
            connection.doOutput = true
            val writer = OutputStreamWriter(connection.outputStream, Charsets.UTF_8)
            writer.use {
                it.write(jsonBody)
                it.flush()
            }
        }

        val code = connection.responseCode
        // Redirects are followed manually, at most three deep and only within the same host; a 303 turns the request into a GET without body.
        if (code in listOf(301, 302, 303, 307, 308) && redirectDepth < 3) {
            // A missing Location or a rejected target falls through, and the 3xx is then returned
            // like any other non-2xx reply.
            val location = connection.getHeaderField("Location")?.trim().orEmpty()
            val target = if (location.isNotBlank()) resolveRedirectTarget(urlString, location) else null
            if (target != null) {
                // The current connection is closed before the follow-up request opens its own.
                connection.disconnect()
                return request(
                    method = if (code == 303) "GET" else method,
                    urlString = target,
                    token = token,
                    world = world,
                    jsonBody = if (code == 303) null else jsonBody,
                    redirectDepth = redirectDepth + 1
                )
            }
        }

        val body = try {
            // Non-2xx bodies come from errorStream, which can be null, so the body becomes empty;
            // read failures also yield an empty body rather than an exception.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } catch (_: Exception) {
            ""
        }

        /**
         * The maintenance flag is whatever MaintenanceSignal reports for this status and body.
         */
        val maintenance = MaintenanceSignal.reportIfMaintenanceResponse(code, body)
        /**
         * A body message wins; otherwise a non-2xx gets "HTTP <code>" and a 2xx gets null.
         */
        val errorMessage = extractErrorMessage(body) ?: if (code !in 200..299) "HTTP $code" else null

        connection.disconnect()
        return HttpResult(
            code = code,
            body = body,
            errorMessage = errorMessage,
            maintenance = maintenance
        )
    }

    private fun resolveRedirectTarget(current: String, location: String): String? {
        return try {
            val from = URL(current)
            val to = URL(from, location)
            val fromScheme = from.protocol.lowercase()
            val toScheme = to.protocol.lowercase()
            val sameHost = from.host.equals(to.host, ignoreCase = true)
            val samePort = (if (from.port == -1) from.defaultPort else from.port) ==
                (if (to.port == -1) to.defaultPort else to.port)
            val allowed = sameHost && (
                (toScheme == fromScheme && samePort) ||
                    (fromScheme == "http" && toScheme == "https")
                )
            if (allowed) to.toString() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Missing world and audience fall back to "nl" and "teen".
     */
    private fun parseLobbyMembers(root: JSONObject): LobbyMembersData {
        return LobbyMembersData(
            world = firstNonBlank(root.optString("world"), "nl"),
            audience = firstNonBlank(root.optString("audience"), "teen"),
            online = parseLobbyMemberArray(root.optJSONArray("online"), fallbackOnline = true),
            offline = parseLobbyMemberArray(root.optJSONArray("offline"), fallbackOnline = false)
        )
    }

    /**
     * Non-object entries and entries with no username are skipped. Location defaults to online or
     * offline depending on which array the entry came from, and role and clientType are
     * lowercased.
     */
    private fun parseLobbyMemberArray(arr: JSONArray?, fallbackOnline: Boolean): List<LobbyMember> {
        if (arr == null) return emptyList()
        val out = mutableListOf<LobbyMember>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val username = firstNonBlank(obj.optString("username"), obj.optString("name"), obj.optString("user"))
            if (username.isBlank()) continue
            val role = firstNonBlank(obj.optString("role"), "user").lowercase()
            val world = firstNonBlank(obj.optString("world"), "")
            val location = firstNonBlank(obj.optString("location"), if (fallbackOnline) "online" else "offline")
            val room = firstNonBlank(obj.optString("room"), "")
            val type = firstNonBlank(obj.optString("clientType"), "unknown").lowercase()
            val canInvite = obj.optBoolean("canInvite", false)
            out += LobbyMember(username, role, world, location, room, type, canInvite)
        }
        return out
    }

    /**
     * Missing ids and names are built from the array index, e.g. the third entry becomes "room_2"
     * / "Room 3". The Dutch name falls back to the general name and is stored as LiveRoom.name.
     */
    private fun parseRooms(body: String): List<LiveRoom> {
        val root = parseAnyJson(body)
        val arr = extractRoomsArray(root)
        val out = mutableListOf<LiveRoom>()

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue

            val id = firstNonBlank(
                obj.optString("id"),
                obj.optString("_id"),
                obj.optString("roomId"),
                obj.optString("room_id"),
                obj.optString("key")
            ).ifBlank { "room_$i" }

            val name = firstNonBlank(
                obj.optString("name"),
                obj.optString("title"),
                obj.optString("roomName")
            ).ifBlank { "Room ${i + 1}" }

            val nameNl = firstNonBlank(
                obj.optString("nameNl"),
                obj.optString("name_nl"),
                obj.optString("nameNL"),
                name
            )

            val nameEn = firstNonBlank(
                obj.optString("nameEn"),
                obj.optString("name_en"),
                obj.optString("nameEN"),
                name
            )

            // Each key is tried in order and negative values are skipped; a count of 0 then falls
            // back to 0 users, and a missing capacity falls back to 20.
            val users = firstNonNegativeInt(
                optIntFlexible(obj, "users"),
                optIntFlexible(obj, "userCount"),
                optIntFlexible(obj, "count"),
                optIntFlexible(obj, "members"),
                optIntFlexible(obj, "online")
            ) ?: 0

            val capacity = firstNonNegativeInt(
                optIntFlexible(obj, "capacity"),
                optIntFlexible(obj, "maxUsers"),
                optIntFlexible(obj, "max_users"),
                optIntFlexible(obj, "limit")
            ) ?: 20

            out += LiveRoom(
                id = id,
                name = nameNl,
                nameEn = nameEn,
                users = users.coerceAtLeast(0),
                capacity = capacity.coerceAtLeast(1)
            )
        }

        return out
    }

    /**
     * A top-level array is used as is. Otherwise the lookup tries arrays under six top-level keys,
     * then arrays inside a data object, then inside a payload object, and ends with an empty array
     * so parseRooms never gets null.
     */
    private fun extractRoomsArray(root: Any?): JSONArray {
        return when (root) {
            is JSONArray -> root
            is JSONObject -> {
                root.optJSONArray("rooms")
                    ?: root.optJSONArray("data")
                    ?: root.optJSONArray("items")
                    ?: root.optJSONArray("list")
                    ?: root.optJSONArray("result")
                    ?: root.optJSONArray("payload")
                    ?: root.optJSONObject("data")?.let { data ->
                        data.optJSONArray("rooms")
                            ?: data.optJSONArray("items")
                            ?: data.optJSONArray("list")
                            ?: data.optJSONArray("result")
                    }
                    ?: root.optJSONObject("payload")?.let { payload ->
                        payload.optJSONArray("rooms")
                            ?: payload.optJSONArray("items")
                            ?: payload.optJSONArray("list")
                    }
                    ?: JSONArray()
            }
            else -> JSONArray()
        }
    }

    /**
     * nextValue reads only the first JSON value, so the result may be a JSONObject, a JSONArray, a
     * string, a number, a boolean or JSONObject.NULL; a blank or unparseable body gives null.
     */
    private fun parseAnyJson(body: String): Any? {
        if (body.isBlank()) return null
        return try {
            JSONTokener(body).nextValue()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For a JSON object the text is message, then error, then detail; an array gives null.
     */
    private fun extractErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            // Any other value, including unparseable text, falls back to the raw trimmed body, cut
            // to 180 characters; bodies that start like an HTML page are dropped.
            when (val json = parseAnyJson(body)) {
                is JSONObject -> firstNonBlank(json.optString("message"), json.optString("error"), json.optString("detail")).ifBlank { null }
                is JSONArray -> null
                else -> body.trim()
                    .takeIf { !it.startsWith("<!DOCTYPE", ignoreCase = true) && !it.startsWith("<html", ignoreCase = true) }
                    ?.take(180)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Numbers are truncated, so 12.7 becomes 12, and numeric strings like " 15 " are parsed.
     * Strings such as "12.5", JSON null, absent keys and other types give null.
     */
    private fun optIntFlexible(obj: JSONObject, key: String): Int? {
        val raw = obj.opt(key) ?: return null
        if (raw == JSONObject.NULL) return null
        return when (raw) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Returns the first value that is not empty after trimming, in its trimmed form, or "" if
     * there is none.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isNotEmpty()) return trimmed
        }
        return ""
    }

    /**
     * Returns null when every value is null or negative, so callers supply their own default with
     * ?:.
     */
    private fun firstNonNegativeInt(vararg values: Int?): Int? {
        for (value in values) {
            if (value != null && value >= 0) return value
        }
        return null
    }
}
