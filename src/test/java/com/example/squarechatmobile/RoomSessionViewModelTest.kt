/*
 * Drives RoomSessionViewModel directly against the stub server under Robolectric, with no UI. Each
 * view model comes from bound, which gives it an event list and starts collecting its events
 * before bindRoom runs, so nothing emitted while binding is lost. The tests then poll uiState with
 * idleUntil, advance the looper clock past the delayed exits, and compare the last events with the
 * expected toast and navigation events. tearDown leaves every bound room, then cancels the
 * collecting scope.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.RoomTestSupport.idleUntil
import com.example.squarechatmobile.RoomTestSupport.login
import com.example.squarechatmobile.RoomTestSupport.passFatalDelay
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomSessionViewModelTest {
    /**
     * Runs for each test instance before the fields below, since initializers run in declaration
     * order.
     */
    init {
        StubServer.start()
    }

    /**
     * With Main.immediate, a launch from the main thread starts its body at once instead of
     * posting it.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * Events in emission order for each bound view model; the keys double as the list of sessions
     * tearDown leaves.
     */
    private val events = mutableMapOf<RoomSessionViewModel, MutableList<RoomUiEvent>>()

    @After
    fun tearDown() {
        events.keys.forEach { it.leaveRoomByUser() }
        scope.cancel()
    }

    private fun bound(session: SessionData, roomId: String) = RoomSessionViewModel(RoomTestSupport.app).also { vm ->
        events[vm] = mutableListOf()
        // Started before bindRoom on the next line, so the collector is already subscribed when
        // binding emits its first event.
        scope.launch { vm.events.collect { events[vm]!! += it } }
        // The last argument is the camera and microphone grant, withheld here.
        vm.bindRoom(World.NL, session, roomId, "Muziek", "Music", false)
    }

    @Test
    fun joinShowsStatusAndUsersAndTheNoticesAndBanTexts() {
        val vm = bound(login("moderator", "mod-pass"), "nl-muziek")
        // bindRoom sets this status synchronously, before any connection has finished.
        assertEquals("Verbinden...", vm.uiState.value.statusLine)
        idleUntil { vm.uiState.value.joinedRoom }
        with(vm.uiState.value) {
            assertEquals("Verbonden met room: Muziek", statusLine)
            assertTrue(roomUsers.contains(RoomUiUser("moderator", "moderator", false, "f")))
        }

        // The capitalised name still matches the listed "moderator", so no private-message notice
        // is set, while an absent name sets the moderator notice.
        vm.notifyPrivateTargetVisibility("Moderator")
        assertNull(vm.uiState.value.privateMessageStatus)
        vm.notifyModTargetVisibility("nobody")
        assertEquals("nobody is nu niet zichtbaar in de online-lijst.", vm.uiState.value.modActionStatus)
        // A fresh account, so the permanent ban (0 minutes) blocks no later test.
        val target = RoomTestSupport.register().username!!
        vm.modBanUser(target, 0, "")
        idleUntil { vm.uiState.value.modActionStatus == "$target is permanent verbannen." }
    }

    @Test
    fun kickLeavesWithACleanStateWhileAuthKindsKeepTheirMessage() {
        val moderator = bound(login("moderator", "mod-pass"), "nl-muziek")
        val bram = bound(login("bram"), "nl-muziek")
        // Both sides must have joined before the kick, or the target would not be in the
        // moderator's list.
        idleUntil { moderator.uiState.value.roomUsers.any { it.username == "bram" } && bram.uiState.value.joinedRoom }
        moderator.modKickUser("bram", "")
        idleUntil { bram.uiState.value.fatalRoomExitKind == FatalRoomExitKind.KICK }
        val kicked = "Je bent uit de room gezet door een moderator."
        assertEquals(kicked, bram.uiState.value.statusLine)
        // The toast and the leave only come after the view model's delay, run here on the looper
        // clock.
        passFatalDelay()
        assertEquals(listOf(RoomUiEvent.ToastMessage(kicked), RoomUiEvent.LeaveRoom), events[bram]!!.takeLast(2))
        // A kick ends in a cleared room state, unlike the auth kinds below, which keep their
        // message.
        assertTrue(bram.uiState.value.run { statusLine == "Room verlaten." && fatalRoomMessage == null && roomUsers.isEmpty() })

        // A login elsewhere replaces the session: toast, back to the login, and the message stays.
        val anna = bound(login("anna"), "nl-muziek")
        idleUntil { anna.uiState.value.joinedRoom }
        // A second login of the same account replaces the session the view model is using.
        login("anna")
        idleUntil { anna.uiState.value.fatalRoomExitKind == FatalRoomExitKind.SESSION_REPLACED }
        passFatalDelay()
        val replaced = "Sessie vervangen: dit account is op een ander apparaat of in een andere browser ingelogd."
        assertEquals(listOf(RoomUiEvent.ToastMessage(replaced), RoomUiEvent.RequireAuth), events[anna]!!.takeLast(2))
        assertEquals(replaced, anna.uiState.value.fatalRoomMessage)

        // Without a token there is nothing to connect: back to the login after 250 ms, no toast.
        val blank = bound(SessionData("bram", " ", "nl", "adult", "user"), "nl-muziek")
        // A blank token is caught inside bindRoom, so the message is already there without idling.
        assertEquals("Sessie verlopen. Log opnieuw in.", blank.uiState.value.fatalRoomMessage)
        passFatalDelay()
        // The list holds only RequireAuth, which shows that no toast came first.
        assertEquals(listOf<RoomUiEvent>(RoomUiEvent.RequireAuth), events[blank])
    }
}
