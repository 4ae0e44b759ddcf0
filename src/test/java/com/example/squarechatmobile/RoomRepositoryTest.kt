/*
 * Tests RoomRepository against an in-process JDK HttpServer on a free loopback port. Each test
 * fills answers by method and URI, and a request with no answer gets a 404 with an empty body. The
 * handler records the key of every request in hits and its body in bodies, in arrival order, so
 * tests can check which fallback paths ran and what was sent. The server is stopped after each
 * test.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.JoinRoomResult
import com.example.squarechatmobile.data.LiveRoom
import com.example.squarechatmobile.data.LobbyMember
import com.example.squarechatmobile.data.LobbyMembersResult
import com.example.squarechatmobile.data.RoomFetchResult
import com.example.squarechatmobile.data.RoomRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * RoomRepository against a local server whose answers each test sets per path ("GET /api/x?y=1").
 */
@RunWith(RobolectricTestRunner::class)
class RoomRepositoryTest {
    /**
     * A null Location means the answer sends no redirect header.
     */
    private val answers = mutableMapOf<String, Triple<Int, String, String?>>() // status, body, Location
    private val hits = mutableListOf<String>()
    private val bodies = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; base reads it back afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI}"
            hits += key
            // The body is read for every request, so bodies lines up index by index with hits.
            bodies += ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, body, location) = answers[key] ?: Triple(404, "", null)
            location?.let { ex.responseHeaders.add("Location", it) }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; writing to the stream then would
            // be invalid, so it is skipped.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val repo = RoomRepository(base)

    @After
    fun stop() = server.stop(0)

    @Test
    fun roomFetchFallsBackAcrossUrlsAndParsesLooseRoomShapes() {
        answers["GET /api/mobile/rooms"] = Triple(500, """{"error":"kapot"}""", null)
        answers["GET /api/rooms?world=nl"] = Triple(200,
            """{"data":{"items":[{"_id":"a","title":"A","name_en":"A en","userCount":"3","maxUsers":0},"x",{"users":-1,"count":5.7}]}}""", null)
        // The padded " NL " is trimmed and lowercased to world=nl in the first query.
        val result = runBlocking { repo.fetchRooms(" tok ", " NL ") }
        // The first path has no answer and gets a 404, the second a 500, and the third a 200 that
        // ends the search.
        assertEquals(listOf("GET /api/mobile/rooms?world=nl", "GET /api/mobile/rooms", "GET /api/rooms?world=nl"), hits)
        // "3" parses to 3 and maxUsers 0 comes out as 1. The non-object "x" is dropped, yet the
        // last room is named from its list index 2: room_2, "Room 3", count 5.7 cut to 5, and a
        // default max of 20.
        assertEquals(RoomFetchResult.Success(listOf(
            LiveRoom("a", "A", "A en", 3, 1),
            LiveRoom("room_2", "Room 3", "Room 3", 5, 20)
        )), result)

        // Every path failing names the last error and the paths tried.
        answers.clear()
        answers["GET /api/room-list"] = Triple(502, "<html>bad gateway</html>", null)
        val failed = runBlocking { repo.fetchRooms("tok", "en") } as RoomFetchResult.Error
        // Every path fails here, and the last status, 502, leads the message, followed by the
        // paths tried in order.
        assertEquals(true, failed.message.startsWith("HTTP 502 (Geprobeerd: /api/mobile/rooms?world=en, /api/mobile/rooms,"))
    }

    @Test
    fun authFailuresAndMaintenanceStopTheSearch() {
        answers["GET /api/mobile/rooms?world=nl"] = Triple(401, """{"message":"Niet ingelogd."}""", null)
        // A 401 ends the search at once and returns the server's message.
        assertEquals(RoomFetchResult.Error("Niet ingelogd."), runBlocking { repo.fetchRooms("tok", "nl") })
        answers["POST /api/mobile/rooms/join"] = Triple(403, "", null)
        // A 403 with an empty body gives only the status text.
        assertEquals(JoinRoomResult.Error("HTTP 403"), runBlocking { repo.joinRoom("tok", "nl", "r1") })
        answers["GET /api/mobile/rooms?world=en"] = Triple(503, """{"maintenance":true,"message":"Even onderhoud"}""", null)
        // A maintenance 503 ends the search and returns its message.
        assertEquals(RoomFetchResult.Error("Even onderhoud"), runBlocking { repo.fetchRooms("tok", "en") })
        // Three hits for three calls proves that none of these statuses tried a fallback path.
        assertEquals(3, hits.size)
    }

    @Test
    fun redirectsAreFollowedOnlyOnTheSameHost() {
        answers["POST /api/mobile/rooms/join"] = Triple(307, "", "/moved")
        answers["POST /moved"] = Triple(303, "", "$base/done")
        answers["GET /done"] = Triple(200, """{"message":"Binnen"}""", null)
        // The key " r1 " is trimmed, and with no room name in the reply the name falls back to the
        // key.
        assertEquals(JoinRoomResult.Success("Binnen", "r1", "r1"), runBlocking { repo.joinRoom("tok", "nl", " r1 ") })
        // A 307 keeps the body, a 303 drops it and turns into a GET.
        assertEquals("r1", JSONObject(bodies[1]).getString("roomKey"))
        // The 303 turned the request into a GET with an empty body.
        assertEquals("", bodies[2])

        hits.clear()
        // A redirect to another host is not followed; the join moves on to the next path.
        answers["POST /api/mobile/rooms/join"] = Triple(302, "", "http://other.invalid/join")
        answers["POST /api/mobile/join-room"] = Triple(200, """{"roomName":"Lounge"}""", null)
        // With no message in the reply a fixed success text is used, and roomName supplies the
        // name.
        assertEquals(JoinRoomResult.Success("Join gelukt.", "r1", "Lounge"), runBlocking { repo.joinRoom("tok", "nl", "r1") })
        assertEquals(listOf("POST /api/mobile/rooms/join", "POST /api/mobile/join-room"), hits)
    }

    @Test
    fun lobbyMembersAreParsedAndFailuresReported() {
        answers["POST /api/lobby/members"] = Triple(200,
            """{"success":true,"online":[{"name":" Bram ","role":"MOD","clientType":"Web","room":"Lounge"},{"role":"user"},"x"],"offline":[{"user":"carla"}]}""", null)
        // A blank world falls back to nl, and " Adult " is sent as "adult"; the result still
        // reports nl and teen.
        val data = (runBlocking { repo.fetchLobbyMembers("anna", "tok", " ", " Adult ") } as LobbyMembersResult.Success).data
        assertEquals("nl" to "teen", data.world to data.audience)
        // The name is trimmed and the role and client type are lowercased. The entry with no name
        // and the string "x" are dropped.
        assertEquals(listOf(LobbyMember("Bram", "mod", "", "online", "Lounge", "web", false)), data.online)
        // A "user" key is also taken as the name. A missing role defaults to user and a missing
        // client type to unknown.
        assertEquals(listOf(LobbyMember("carla", "user", "", "offline", "", "unknown", false)), data.offline)
        val sent = JSONObject(bodies.single())
        assertEquals(listOf("anna", "nl", "adult"), listOf(sent.getString("username"), sent.getString("world"), sent.getString("audience")))

        answers["POST /api/lobby/members"] = Triple(200, """{"success":false,"error":"Geen lobby"}""", null)
        // success=false returns the server's error text.
        assertEquals(LobbyMembersResult.Error("Geen lobby"), runBlocking { repo.fetchLobbyMembers("anna", "tok", "nl", "kid") })
        // The audience "kid" is left out of the request body altogether.
        assertEquals(false, JSONObject(bodies.last()).has("audience"))
    }
}
