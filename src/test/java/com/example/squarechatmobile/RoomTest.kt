/*
 * Holds RoomTestSupport, the logins, fresh accounts and looper waits shared by the room tests, and
 * RoomTest, which drives the Compose room screen through MainActivity. Each UI test saves a
 * session to SessionStore, launches the activity into the lobby, picks a room by its name and
 * waits for the user's own "name (role)" entry. Other participants join as bare
 * RoomSessionViewModels kept in others, which leave after each test. Screens are recognised by
 * their Dutch texts, and fatal exits are stepped through with passFatalDelay on the main looper's
 * clock.
 */
package com.example.squarechatmobile

import android.app.Application
import android.os.Looper
import com.example.squarechatmobile.RoomTestSupport.app
import com.example.squarechatmobile.RoomTestSupport.login
import com.example.squarechatmobile.RoomTestSupport.otherSession
import com.example.squarechatmobile.RoomTestSupport.passFatalDelay
import com.example.squarechatmobile.RoomTestSupport.register
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Logins, fresh accounts and looper waits shared by the room tests (world NL). */
internal object RoomTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The cast to Success throws on any other result, so a failed login fails the test at once.
     */
    fun login(name: String, password: String = "$name-pass"): SessionData {
        val r = (runBlocking { AuthRepository().login(name, password, "nl") } as AuthCallResult.Success).data
        return SessionData(r.username, r.token, r.world, r.audience, r.role)
    }

    /** A new adult account, for a ban that must not block later tests. */
    fun register(): SessionData {
        // The name is built from the last nine digits of the clock, for example nanoTime
        // 1234567890123 gives "r567890123".
        val name = "r" + System.nanoTime().toString().takeLast(9)
        val email = "$name@squarechat.test"
        runBlocking {
            AuthRepository().sendEmailCode(email, "nl")
            // The code handed to register is read from the stub server after sendEmailCode has
            // asked it to send one.
            AuthRepository().register(name, email, "pw-$name", "01-01-1990", "m", false, StubServer.mailCode(email), "nl")
        }
        return login(name, "pw-$name")
    }

    /**
     * Polls on wall-clock time for at most 15 s, draining the main looper each round so posted
     * callbacks run, and throws "timed out" when the time is up.
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Past the view model's delayed leave on the looper's clock. */
    fun passFatalDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))

    /** Another app session in the room. */
    fun otherSession(session: SessionData, roomId: String) =
        RoomSessionViewModel(app).apply { bindRoom(World.NL, session, roomId, "", "", false) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class RoomTest {
    init {
        StubServer.start()
    }

    /**
     * Empty, because each test starts MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val others = mutableListOf<RoomSessionViewModel>()

    @After
    fun leaveOthers() = others.forEach { it.leaveRoomByUser() }

    private fun other(session: SessionData, roomId: String) = otherSession(session, roomId).also { others += it }

    /**
     * Substring match, so a chat line such as "bram: hallo allemaal" is found inside a longer node
     * text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun pickRoom(roomName: String, session: SessionData) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(roomName)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(roomName).performClick()
        // The user's own list entry, such as "bram (user)", is taken as proof that the join
        // finished.
        waitFor("${session.username} (${session.role})")
    }

    // As the user gets there: the stored session opens the lobby, picking the room joins it.
    private fun openRoom(session: SessionData, roomName: String): ActivityScenario<MainActivity> {
        // Saved before launch, so MainActivity opens on the lobby and not on the login.
        runBlocking { SessionStore(app).saveSession(session) }
        return ActivityScenario.launch(MainActivity::class.java).also { pickRoom(roomName, session) }
    }

    private fun send(text: String) {
        compose.onNodeWithText("Bericht").performTextInput(text)
        compose.onNodeWithText("Stuur").performClick()
    }

    @Test
    fun roomChatAndPrivateMessages() {
        // anna is already in the room before bram's screen opens, so her entry must show in his
        // list.
        val anna = other(login("anna"), "nl-muziek")
        openRoom(login("bram"), "Muziek").use {
            waitFor("anna (user)")
            send("hallo allemaal")
            waitFor("bram: hallo allemaal")
            anna.sendRoomMessage("hoi bram")
            waitFor("anna: hoi bram")

            // Picking a listed user makes that user the private target, so the next send goes out
            // as a private message.
            compose.onNodeWithText("anna (user)").performClick()
            send("geheimpje")
            waitFor("Privébericht verzonden naar anna.")
            waitFor("[privé] bram → anna: geheimpje")

            // A sender who has left, chosen from the chat, gets the notice.
            anna.leaveRoomByUser()
            compose.waitUntil(10_000) { !shows("anna (user)") }
            // A chat line also selects its sender, and since anna has left, the visibility notice
            // appears.
            compose.onNodeWithText("anna: hoi bram").performClick()
            waitFor("anna is nu niet zichtbaar in de online-lijst.")
        }
    }

    @Test
    fun moderatorKicksBansAndPurgesThroughTheConfirmDialog() {
        // Purge-and-lock locks this room for non-moderators; no other test uses it.
        openRoom(login("moderator", "mod-pass"), "Sportkantine").use {
            val bram = other(login("bram"), "nl-sport")
            waitFor("bram (user)")
            compose.onNodeWithText("Kick").performClick()
            compose.onNodeWithText("Bevestigen").performClick()
            waitFor("bram is uit de room verwijderd.")
            // The confirmation in the moderator's UI is matched by the KICK exit kind on bram's
            // own session.
            compose.waitUntil(10_000) { bram.uiState.value.fatalRoomExitKind == FatalRoomExitKind.KICK }

            val fresh = register()
            val banned = other(fresh, "nl-sport")
            // Waits until bram has gone and the fresh account is listed before banning.
            compose.waitUntil(15_000) { !shows("bram (user)") && shows("${fresh.username} (user)") }
            // The minutes field sets the ban length, and the confirm dialog repeats it, as in
            // "name 5 minuten verbannen?".
            compose.onNodeWithText("Ban-minuten (0 = permanent)").performTextReplacement("5")
            compose.onNodeWithText("Ban").performClick()
            compose.onNodeWithText("${fresh.username} 5 minuten verbannen?").assertExists()
            compose.onNodeWithText("Bevestigen").performClick()
            waitFor("${fresh.username} is voor 5 minuten verbannen.")
            compose.waitUntil(10_000) { banned.uiState.value.fatalRoomExitKind == FatalRoomExitKind.BAN }

            val anna = other(login("anna"), "nl-sport")
            waitFor("anna (user)")
            compose.onNodeWithText("Room leegmaken en op slot").performClick()
            compose.onNodeWithText("Bevestigen").performClick()
            waitFor("Room is leeggemaakt en tijdelijk op slot gezet.")
            // After a purge, users who are not moderators get the ROOM_CLOSED exit kind.
            compose.waitUntil(10_000) { anna.uiState.value.fatalRoomExitKind == FatalRoomExitKind.ROOM_CLOSED }
        }
    }

    @Test
    fun fatalExitsShowTheirMessageAndToastAndLeave() {
        val moderator = other(login("moderator", "mod-pass"), "nl-lounge")
        val bram = login("bram")
        openRoom(bram, "Lounge").use {
            compose.waitUntil(10_000) { moderator.uiState.value.roomUsers.any { it.username == "bram" } }
            moderator.modKickUser("bram", "")
            val kicked = "Je bent uit de room gezet door een moderator."
            waitFor(kicked)
            // The kick message shows both on screen and as a toast.
            assertEquals(kicked, ShadowToast.getTextOfLatestToast())
            passFatalDelay()
            // A kick returns to the lobby, recognised by its "Ingelogd als" line.
            waitFor("Ingelogd als bram")

            // An auth kind ends the session: back to the login.
            pickRoom("Lounge", bram)
            // Logging in again elsewhere replaces the session the activity holds.
            login("bram")
            val replaced = "Sessie vervangen: dit account is op een ander apparaat of in een andere browser ingelogd."
            waitFor(replaced)
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == replaced }
            passFatalDelay()
            // An auth kind leads to the login screen instead of the lobby.
            waitFor("Inloggen")
        }
    }

    @Test
    fun leaveReturnsToTheLobbyAndLogoutEndsTheSession() {
        val anna = other(login("anna"), "nl-lounge")
        val bram = login("bram")
        openRoom(bram, "Lounge").use {
            compose.onNodeWithText("Verlaten").performClick()
            waitFor("Ingelogd als bram")
            // Leaving through the UI also drops bram from the other session's user list.
            compose.waitUntil(10_000) { anna.uiState.value.roomUsers.none { it.username == "bram" } }

            pickRoom("Lounge", bram)
            compose.onNodeWithText("Uitloggen").performClick()
            waitFor("Account aanmaken")
            // Logging out clears the stored token as well as changing screen.
            assertEquals(null, runBlocking { SessionStore(app).readSession()?.token })
        }
    }
}
