/*
 * Tests SquareChatSocketClient under Robolectric against the shared stub server: how it sorts
 * server texts into fatal exit kinds, how it parses room users and public and private chats, how
 * it handles a refused join, and how it recovers after its transport drops. Each test builds Probe
 * objects, which connect a fresh client when created and collect its callbacks into fields. The
 * test then waits with idleUntil for those fields to change and asserts on them.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.RoomTestSupport.idleUntil
import com.example.squarechatmobile.RoomTestSupport.login
import com.example.squarechatmobile.data.FatalRoomExit
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SocketChatMessage
import com.example.squarechatmobile.data.SocketRoomUser
import com.example.squarechatmobile.data.SquareChatSocketClient
import io.socket.client.Manager
import io.socket.client.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SquareChatSocketClientTest {
    /**
     * StubServer.url is lazy in a singleton, so only the first test instance launches the node
     * process and sets the server property. Every later instance, one per test method, gets the
     * same address.
     */
    init {
        StubServer.start()
    }

    private val probes = mutableListOf<Probe>()

    /** A connected client (world NL) and what it reports. */
    private inner class Probe(val session: SessionData) {
        val client = SquareChatSocketClient()
        val chats = mutableListOf<SocketChatMessage>()
        var users = emptyList<SocketRoomUser>()
        val infos = mutableListOf<String>()
        val restoring = mutableListOf<Boolean>()
        var fatal: FatalRoomExit? = null
        var connected = false
        var joined: String? = null
        var joinError: String? = null

        // All callbacks are set before connect is called. The constructor then idles until the
        // connection callback reports up, so a test gets a connected Probe back.
        init {
            probes += this
            client.setRoomCallbacks({ users = it }, { chats += it })
            client.setFatalCallback { fatal = it }
            client.setRestoreStateCallback { restoring += it }
            client.connect("nl", { up, _ -> connected = up }, { infos += it })
            idleUntil { connected }
        }

        // Returns the Probe itself, so a test can write Probe(...).join(...). The success callback
        // keeps only the room name it receives, the error callback the message. A session without
        // username or token throws here through !!.
        fun join(roomId: String) = apply {
            client.joinRoom(session.username!!, session.token!!, roomId, session.audience, { room, _ -> joined = room }, { joinError = it })
        }
    }

    @After
    fun disconnect() = probes.forEach { it.client.disconnect() }

    @Test
    fun serverTextsMatchFatalKinds() {
        // The texts show that matching on "ban" is not a plain prefix test: "ban 10 min" is a ban,
        // but "bandwidth low" gives null. A full room such as "Lounge is vol (20)." is not fatal
        // either.
        val client = SquareChatSocketClient()
        mapOf(
            "Je bent verbannen uit deze room." to FatalRoomExitKind.BAN,
            "ban 10 min" to FatalRoomExitKind.BAN,
            "Banned: logged in on another device" to FatalRoomExitKind.BAN,
            "bandwidth low" to null,
            "This username is already online elsewhere." to FatalRoomExitKind.DUPLICATE_LOGIN,
            "Ongeldig token. Log opnieuw in." to FatalRoomExitKind.SESSION_REPLACED,
            "Lounge is vol (20)." to null
        ).forEach { (text, kind) -> assertEquals(text, kind, client.serverMessageToFatalKind(text)) }
        // This depends on the declaration order of FatalRoomExitKind: of its first five entries,
        // the first three need fresh authentication and the next two do not. Reordering the enum
        // changes this list.
        assertEquals(
            listOf(true, true, true, false, false),
            FatalRoomExitKind.entries.take(5).map(client::requiresFreshAuth)
        )
    }

    @Test
    fun roomUsersChatAndPrivateMessagesAreParsed() {
        // The room id "nl-muziek" comes back as the room name "Muziek" through the join callback.
        // Bram is in the room before anna joins, so he sees her arrive.
        val bram = Probe(login("bram")).join("nl-muziek")
        idleUntil { bram.joined == "Muziek" }
        val anna = Probe(login("anna")).join("nl-muziek")
        idleUntil { bram.users.any { it.username == "anna" } }
        assertEquals(SocketRoomUser("anna", "user", false, "f"), bram.users.first { it.username == "anna" })
        assertTrue(bram.chats.any { it.system && it.from == "Systeem" && it.text == "anna is de room binnengekomen." })

        // The test waits for both deliveries in one condition because they go to different
        // clients, and their order is not fixed.
        bram.client.sendChatMessage("hoi anna")
        anna.client.sendPrivateMessage("bram", "psst")
        idleUntil { anna.chats.any { it.text == "hoi anna" } && bram.chats.any { it.text == "psst" } }
        val public = anna.chats.first { it.text == "hoi anna" }
        assertTrue(public.from == "bram" && !public.system && !public.isPrivate && public.ts != null)
        val private = bram.chats.first { it.text == "psst" }
        assertTrue(private.from == "anna" && private.isPrivate && private.to == "bram" && private.direction == "in")
    }

    @Test
    fun deniedJoinIsAnErrorUnlessItReadsAsFatal() {
        // An unknown room gives the server's text through the error callback. The client stays
        // connected and no fatal exit is reported.
        val bram = Probe(login("bram")).join("nergens")
        idleUntil { bram.joinError != null }
        assertEquals("Room niet gevonden.", bram.joinError)
        assertTrue(bram.fatal == null && bram.connected)

        // A session built by hand with a token the server does not know. The refusal reads as
        // fatal, so the client reports SESSION_REPLACED and drops the connection, and the join
        // error callback is not called as well.
        val stale = Probe(SessionData("bram", "stale-token", "nl", "adult", "user")).join("nl-muziek")
        idleUntil { stale.fatal != null && !stale.connected }
        assertEquals(FatalRoomExit(FatalRoomExitKind.SESSION_REPLACED, "Ongeldig token. Log opnieuw in."), stale.fatal)
        assertTrue(stale.joinError == null)
    }

    @Test
    fun reconnectAuthenticatesAndRejoinsTheRoom() {
        val bram = Probe(login("bram")).join("nl-muziek")
        idleUntil { bram.joined != null }
        // The transport drops, as on a lost network; the library reconnects by itself.
        val socket = SquareChatSocketClient::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(bram.client) as Socket
        val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(socket.io())
        engine.javaClass.getMethod("close").invoke(engine)
        idleUntil { "Opnieuw verbonden met room: Muziek" in bram.infos }
        assertTrue(bram.infos.any { it.startsWith("Verbinding tijdelijk weg") })
        // The restore callback must report true when the restore starts and false when it ends, as
        // its last two calls.
        assertEquals(listOf(true, false), bram.restoring.takeLast(2))
        assertTrue(bram.connected && bram.fatal == null && bram.users.any { it.username == "bram" })
    }
}
