/*
 * Starts a Node Socket.IO server as a child process for each test instance, reads its port from
 * the first line of its output and points a SquareChatSocketClient at it. await registers a
 * callback, then drains the main looper until the callback fires or 10 s pass. The server's lobby
 * answers are chosen by token ("a", "b" or "c"), and only token "a" gets successful
 * private-message and chat acks. The test checks how the client turns these loosely shaped acks,
 * history entries and notices into typed results.
 */
package com.example.squarechatmobile

import android.os.Looper
import com.example.squarechatmobile.data.SocketChatMessage
import com.example.squarechatmobile.data.SocketLonelyUserNotice
import com.example.squarechatmobile.data.SquareChatSocketClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The socket client's lobby calls against a small Socket.IO server that answers with the loose
 * shapes the client accepts; the token picks the answer.
 */
@RunWith(RobolectricTestRunner::class)
class SocketClientLobbyTest {
    /**
     * Listening on port 0 lets the system pick a free port, which the server prints once it is
     * listening; the lonely-user notice is emitted as soon as a socket connects.
     */
    private val script = """
        const http = require('http').createServer();
        const io = new (require('socket.io').Server)(http);
        const lobby = {
          a: { success: true, world: 'EN', messages: [{ message: { username: 'bram', text: ' hoi ', ts: 5 } }, { text: '' }, 'Welkom'], notice: { body: 'Alleen' } },
          b: [{ from: 'x', message: 'raw', type: 'PM', to: 'anna' }],
          c: 'Access denied',
        };
        io.on('connection', (s) => {
          s.emit('lonely-user-notice', { systemMessage: { text: 'Niemand hier', subtitle: 'Later' } });
          s.on('lobby-online', (p, ack) => ack(lobby[p.token]));
          s.on('lobby-private-message', (p, ack) => ack(p.token === 'a' ? { ok: true } : { ok: false, reason: 'Weg' }));
          s.on('lobby-chat-message', (p, ack) => ack(p.token === 'a' ? 'ok' : { error: 'Te snel' }));
        });
        http.listen(0, '127.0.0.1', () => console.log(http.address().port));
    """
    /**
     * For node -e, require resolves from the working directory, so socket.io is loaded from the
     * stub server's folder.
     */
    private val node = ProcessBuilder("node", "-e", script).directory(File("stubs/server")).start()
    /**
     * readLine blocks until the server prints its port, so the URL is only built once the server
     * is listening.
     */
    private val url = "http://127.0.0.1:" + node.inputStream.bufferedReader().readLine()

    @After
    fun stop() = node.destroy()

    /**
     * A null result counts as no answer yet, so T must be a type whose values are never null.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null) {
            check(System.currentTimeMillis() < end) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun lobbyAcksHistoryAndNoticesAreReadFromTheirLooseShapes() {
        val client = SquareChatSocketClient(url)
        val notice = await<SocketLonelyUserNotice> { done ->
            client.setLobbyCallbacks(onLonelyUserNotice = done)
            client.connect("nl", { _, _ -> }, {})
        }
        // With no sender in the payload, the notice gets a default sender name, and its text and
        // subtitle come from systemMessage.
        assertEquals(SocketLonelyUserNotice("SquareChat", "Niemand hier", "Later"), notice)

        fun join(token: String) = await<List<Any?>> { done ->
            client.joinLobby("anna", token, "adult") { ok, message, history, lonely -> done(listOf(ok, message, history, lonely)) }
        }
        // Token "a": " hoi " is trimmed to "hoi", the entry with empty text is dropped, the bare
        // string 'Welkom' becomes a system message, and the notice body 'Alleen' comes with no
        // subtitle.
        assertEquals(listOf(true, null, listOf(
            SocketChatMessage("bram", "hoi", 5, false, false, null),
            SocketChatMessage("Systeem", "Welkom", null, true, false, null)
        ), SocketLonelyUserNotice("SquareChat", "Alleen")), join("a"))
        // A bare array is read as history without success; type 'PM' sets the private flag and its
        // recipient "anna".
        assertEquals(listOf(false, null, listOf(SocketChatMessage("x", "raw", null, false, true, "anna")), null), join("b"))
        // A bare string ack is taken as the error message, with empty history.
        assertEquals(listOf(false, "Access denied", emptyList<SocketChatMessage>(), null), join("c"))

        fun pm(token: String, target: String) = await<Pair<Boolean, String?>> { done ->
            client.sendLobbyPrivateMessage("anna", token, null, target, "psst") { ok, message -> done(ok to message) }
        }
        // A confirmed private message reports its recipient, the requested one when the ack names none.
        assertEquals(true to "bram", pm("a", " bram "))
        assertEquals(false to "Weg", pm("z", "bram"))
        // A blank target is refused with its own message, although the server would accept token
        // "a".
        assertEquals(false to "Geen doelgebruiker gekozen.", pm("a", " "))

        fun chat(token: String, text: String) = await<Pair<Boolean, String?>> { done ->
            client.sendLobbyChatMessage("anna", token, null, text) { ok, message -> done(ok to message) }
        }
        assertEquals(true to null, chat("a", "hoi"))
        // The ack's error field becomes the message.
        assertEquals(false to "Te snel", chat("z", "hoi"))
        // Text that is only spaces is refused with "Leeg bericht.", although the server would
        // accept token "a".
        assertEquals(false to "Leeg bericht.", chat("a", "  "))
        client.disconnect()
    }
}
