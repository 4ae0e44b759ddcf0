/*
 * Runs the lobby screen against the stub server with two users. Each test saves a session through
 * SessionStore and then launches MainActivity, which opens the lobby for that stored session. bram
 * acts through a separate SquareChatSocketClient, so his messages and room moves reach anna's
 * screen over the server. His inbox list captures what anna sends. Waits poll the Compose tree,
 * and waitUntil also idles the main looper so socket callbacks get to run.
 */
package com.example.squarechatmobile

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.data.SocketChatMessage
import com.example.squarechatmobile.data.SquareChatSocketClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The login must succeed; any other result makes the cast throw and fails the test.
     */
    private fun login(name: String): SessionData {
        val r = (runBlocking { AuthRepository().login(name, "$name-pass", "en") } as AuthCallResult.Success).data
        return SessionData(r.username, r.token, r.world, r.audience, r.role)
    }

    private fun openLobby(session: SessionData): ActivityScenario<MainActivity> {
        runBlocking { SessionStore(context).saveSession(session) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches by substring, so "Games" also matches any longer text that contains it.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 15_000) { shows(text) }

    // waitForIdle runs what the sockets posted to the main looper.
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 15_000) { compose.waitForIdle(); condition() }

    @Test
    fun lobbyShowsRoomsMembersChatPmAndLonelyNotice() {
        val anna = login("anna")
        val bram = login("bram")
        // bram is the other lobby member, on a socket client of his own.
        val inbox = mutableListOf<SocketChatMessage>()
        var joined = false
        val other = SquareChatSocketClient()
        other.setLobbyCallbacks(onLobbyChatMessage = { inbox += it })
        // Joins the lobby only once the connection reports connected; joined is set from the join
        // callback's success flag.
        other.connect("en", { connected, _ ->
            if (connected) other.joinLobby(bram.username!!, bram.token!!, bram.audience) { ok, _, _, _ -> joined = ok }
        }, {})
        waitUntil { joined }
        var sent = false
        // Sent before anna opens the lobby, so it must come back as history rather than live.
        other.sendLobbyChatMessage(bram.username!!, bram.token!!, bram.audience, "history from bram") { ok, _ -> sent = ok }
        waitUntil { sent }

        openLobby(anna).use {
            waitFor("bram: history from bram")
            waitFor("Games")
            compose.onNodeWithText("0/12").assertExists()
            // Sizes are live: bram entering the Lounge shows without reloading the rooms.
            var inRoom = false
            other.joinRoom(bram.username!!, bram.token!!, "en-lounge", bram.audience, { _, _ -> inRoom = true }, {})
            waitUntil { inRoom }
            // Advances the paused main looper clock by ten seconds so main-thread work scheduled
            // within that time runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            // The new room size must show without reloading the rooms.
            waitFor("1/20")

            other.sendLobbyChatMessage(bram.username!!, bram.token!!, bram.audience, "live from bram")
            waitFor("bram: live from bram")
            compose.onNodeWithText("Message").performTextInput("hi from anna")
            compose.onNodeWithText("Send").performScrollTo().performClick()
            waitFor("anna: hi from anna")
            // bram's inbox holding anna's text proves the server relayed it, not just that anna's
            // screen echoed it.
            waitUntil { inbox.any { it.from == "anna" && it.text == "hi from anna" } }

            // Online members open the private message dialog; its result comes back in the dialog.
            waitFor("bram (Lounge)")
            compose.onNodeWithText("bram (Lounge)").performScrollTo().performClick()
            compose.onNodeWithText("Private message").performTextInput("psst bram")
            // Both the lobby and the dialog have a Send button; the dialog ancestor picks the
            // private one.
            compose.onNode(hasText("Send") and hasAnyAncestor(isDialog())).performClick()
            // The private message must arrive flagged private and addressed to bram.
            waitUntil { inbox.any { it.isPrivate && it.text == "psst bram" && it.to == "bram" } }
            waitFor("Sent.")
            compose.onNodeWithText("Close").performClick()

            // Left alone, anna gets the server's lonely-user notice over the lobby socket.
            other.disconnect()
            // bram's disconnect leaves anna as the only member.
            waitFor("Just you for now")
        }
    }

    @Test
    fun choosingARoomJoinsItAndOpensTheRoomScreen() {
        openLobby(login("anna")).use {
            waitFor("Games")
            compose.onNodeWithText("Games").performScrollTo().performClick()
            // Only a successful join leaves the lobby; the room screen names the room.
            waitUntil { !shows("Logged in as anna") }
            // After the lobby is gone, "Games" still showing means the room screen shows the
            // joined room.
            assertTrue(shows("Games"))
        }
    }

    @Test
    fun lobbyCallRejectingTheSessionLogsOut() {
        openLobby(SessionData("anna", "no-longer-valid", "en", "adult", "user")).use {
            // A rejected token must be wiped from the store, not only hidden in the UI.
            waitUntil { runBlocking { SessionStore(context).readSession()?.token } == null }
            waitUntil { !shows("Logged in as anna") }
        }
    }
}
