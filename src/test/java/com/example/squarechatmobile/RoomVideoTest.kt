/*
 * Tests room video and WebRTC signalling under Robolectric against the stub server. Participants
 * are either RoomSessionViewModels bound through session or Probe, a bare socket client that
 * records each WebRTC signal it receives and sends hand-built offers, answers and ICE candidates.
 * Retry timers are reached by moving the main looper's clock with passTime, while settle gives
 * real socket threads time to deliver. One test runs the full activity, answers its permission
 * prompts through Robolectric shadows and inspects the video renderers. Each participant adds a
 * cleanup lambda, and these run after every test.
 */
package com.example.squarechatmobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.example.squarechatmobile.RoomTestSupport.app
import com.example.squarechatmobile.RoomTestSupport.idleUntil
import com.example.squarechatmobile.RoomTestSupport.login
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.data.SquareChatSocketClient
import com.example.squarechatmobile.data.WebRtcIceCandidatePayload
import com.example.squarechatmobile.data.WebRtcSessionDescriptionPayload
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadow.api.Shadow
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class RoomVideoTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Lambdas run in the order they were added, after every test.
     */
    private val cleanups = mutableListOf<() -> Unit>()

    @After
    fun cleanUp() = cleanups.forEach { it() }

    /**
     * A role override keeps the login's name and token and changes only the role; for example role
     * = "ghost" binds the moderator account as a ghost. granted is the camera and microphone grant
     * passed to bindRoom.
     */
    private fun session(name: String, password: String, roomId: String, granted: Boolean = true, role: String? = null) =
        RoomSessionViewModel(app).also { vm ->
            val session = login(name, password).let { if (role == null) it else it.copy(role = role) }
            vm.bindRoom(World.NL, session, roomId, "", "", granted)
            cleanups += { vm.leaveRoomByUser() }
        }

    /** A bare socket client in the room that plays the other side of the signalling by hand. */
    private inner class Probe(val name: String, roomId: String) {
        val client = SquareChatSocketClient()
        /**
         * Each entry is the peer and the flag exactly as the ready callback passes them.
         */
        val ready = mutableListOf<Pair<String, Boolean>>()
        val offers = mutableListOf<WebRtcSessionDescriptionPayload>()
        val answers = mutableListOf<WebRtcSessionDescriptionPayload>()
        val candidates = mutableListOf<WebRtcIceCandidatePayload>()
        /**
         * Each peer-left the client reports, which can be null.
         */
        val left = mutableListOf<String?>()

        /**
         * Connecting and joining are strictly sequential, each waited for, because joinRoom needs
         * a live socket; the callbacks are set before connect, so signals are recorded from the
         * moment of joining.
         */
        init {
            val session = login(name)
            var connected = false
            var joined = false
            client.setWebRtcCallbacks({ peer, offer -> ready += peer to offer }, { offers += it }, { answers += it }, { candidates += it }, { left += it })
            client.connect("nl", { up, _ -> connected = up }, {})
            idleUntil { connected }
            client.joinRoom(session.username!!, session.token!!, roomId, session.audience, { _, _ -> joined = true }, {})
            idleUntil { joined }
            cleanups += { client.disconnect() }
        }

        /**
         * Joins the video room and announces readiness; apply returns the probe so the call can be
         * chained.
         */
        fun readyForVideo() = apply { client.joinVideoRoom(name); client.sendWebRtcReady() }

        // The stand-in engine reads the other side's tracks from its a=msid lines.
        fun sendVideo(type: String, mid: Int) {
            // A single video section with the given mid, sending and receiving, whose msid names
            // stream sc-anna and track sc-anna-video; mid 1 yields "a=mid:1".
            val sdp = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$mid\r\na=sendrecv\r\na=msid:sc-anna sc-anna-video\r\n"
            // The payload names anna as sender and bram as target.
            val payload = WebRtcSessionDescriptionPayload("anna", "bram", type, sdp)
            if (type == "offer") client.sendWebRtcOffer("bram", payload) else client.sendWebRtcAnswer("bram", payload)
            // The candidate's sdpMid is the same mid as text, with line index 0.
            client.sendWebRtcIceCandidate("bram", WebRtcIceCandidatePayload("anna", "bram", "$mid", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"))
        }
    }

    private fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * About 600 ms of real time with the looper drained each round, so messages still in flight on
     * socket threads arrive.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Depth-first walk of the view tree that collects every SurfaceViewRenderer.
     */
    private fun renderers(view: View): List<SurfaceViewRenderer> = when (view) {
        is SurfaceViewRenderer -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { renderers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Null until the activity has asked for any permission.
     */
    private fun lastRequest(scenario: ActivityScenario<MainActivity>): ShadowActivity.PermissionsRequest? {
        var request: ShadowActivity.PermissionsRequest? = null
        scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
        return request
    }

    // As the system answers a permission request (which also lets the next request through).
    private fun answerLastRequest(scenario: ActivityScenario<MainActivity>, granted: Boolean) = scenario.onActivity {
        val request = shadowOf(it).lastRequestedPermission
        val result = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        shadowOf(it).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result)
    }

    /**
     * Exact text match, unlike the substring lookup in RoomTest.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun twoAppSessionsInOneRoomBothEndWithTheOthersVideoLive() {
        val anna = session("anna", "anna-pass", "nl-lounge")
        runBlocking { SessionStore(app).saveSession(login("bram")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The notification prompt of the lobby is answered first: one permission request at a time.
            compose.waitUntil(15_000) { shows("Lounge") && lastRequest(scenario) != null }
            answerLastRequest(scenario, granted = false)
            compose.onNodeWithText("Lounge").performClick()

            // Once joined the room asks for camera and microphone; the grant goes to the view model.
            compose.waitUntil(15_000) {
                // Camera and microphone are asked for together, in that order.
                lastRequest(scenario)?.requestedPermissions?.toList() == listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            }
            answerLastRequest(scenario, granted = true)

            // The remote tile is labelled "(live)" and the local one "(jij)".
            compose.waitUntil(15_000) { shows("anna (live)") && shows("bram (jij)") }
            compose.waitUntil(10_000) { anna.uiState.value.roomVideoState.hasLiveRemote("bram") }
            scenario.onActivity { activity ->
                assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
                // When their surfaces come up, the tiles draw the local camera and anna's video.
                val tiles = renderers(activity.window.decorView)
                // A surface change of 120x160 in RGBA_8888 is what lets each tile show its track.
                tiles.forEach { Shadow.extract<ShadowSurfaceView>(it).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 120, 160) }
                // One tile must show the local camera track and the other anna's track from the
                // remote side.
                assertEquals(setOf("sc-bram-video", "sc-anna-video"), tiles.map { it.shownTrackId() }.toSet())
            }

            // A double tap opens anna fullscreen and teaches the gesture: the hint is gone for good.
            val hint = "Dubbeltik op een video voor volledig scherm."
            assertTrue(shows(hint))
            compose.onNodeWithText("anna (live)").performTouchInput { doubleClick() }
            compose.onNodeWithText("Volledig scherm sluiten").performClick()
            assertFalse(shows(hint))
            // The learned flag is stored in shared preferences, so the hint stays hidden in later
            // sessions.
            assertTrue(app.getSharedPreferences("squarechat_ui_prefs", Context.MODE_PRIVATE).getBoolean("fullscreen_double_tap_hint_learned", false))
        }
    }

    @Test
    fun anUnansweredOfferIsRetriedUntilThePeerAnswers() {
        val anna = Probe("anna", "nl-muziek").readyForVideo()
        val bram = session("bram", "bram-pass", "nl-muziek")
        // After the first offer, settle lets any offer still in flight arrive before the count is
        // taken as the baseline.
        idleUntil { anna.offers.isNotEmpty() }
        settle()
        val first = anna.offers.size
        // 1.5 s on the looper clock brings exactly one retry.
        passTime(1_500)
        idleUntil { anna.offers.size == first + 1 }
        // The next retry starts over on a fresh connection.
        passTime(1_800 + 120)
        idleUntil { anna.offers.size == first + 2 }
        // Answering stops the retries once the remote video is live.
        anna.sendVideo("answer", 1)
        idleUntil { bram.uiState.value.roomVideoState.hasLiveRemote("anna") }
        // Even 2.2 s plus margin brings no new offer, so the count stays at first + 2.
        passTime(2_200 + 120)
        settle()
        assertEquals(first + 2, anna.offers.size)
        assertTrue(bram.uiState.value.roomVideoState.hasLiveRemote("anna"))
    }

    @Test
    fun aPeerMissingFromTheRoomListIsReleased() {
        val bram = session("bram", "bram-pass", "nl-muziek")
        // bram's camera must be ready before anna offers, so his answer carries local media.
        idleUntil { bram.uiState.value.roomVideoState.localReady }
        // anna never joins the video room, so the server sends no peer-left when she goes.
        val anna = Probe("anna", "nl-muziek")
        idleUntil { bram.uiState.value.roomUsers.any { it.username == "anna" } }
        anna.sendVideo("offer", 0)
        idleUntil { bram.uiState.value.roomVideoState.hasLiveRemote("anna") }
        // Exactly one answer comes back for the single offer.
        assertEquals("answer", anna.answers.single().type)
        anna.client.leaveRoom()
        idleUntil { bram.uiState.value.roomUsers.none { it.username == "anna" } }
        // With no peer-left to rely on, the participant is released only because anna has gone
        // from the room's user list.
        assertTrue(bram.uiState.value.roomVideoState.participants.none { it.username == "anna" })
    }

    @Test
    fun aGhostOnlyWatchesAndMuteTogglesFlip() {
        // anna's camera must be ready before the ghost binds, so there is live video for the ghost
        // to watch.
        val anna = session("anna", "anna-pass", "nl-lounge")
        idleUntil { anna.uiState.value.roomVideoState.localReady }
        val ghost = session("moderator", "mod-pass", "nl-lounge", granted = false, role = "ghost")
        // bindRoom sets the observe-mode message at once for the ghost role.
        assertEquals("Ghost-mod observe-modus: camera, microfoon en chat blijven uit.", ghost.uiState.value.roomVideoState.errorMessage)
        idleUntil { ghost.uiState.value.roomVideoState.hasLiveRemote("anna") }
        // The ghost sends nothing: no camera, no tile at anna's, no chat, no microphone to switch.
        ghost.onCameraAndMicPermissionResult(true)
        ghost.toggleLocalMicMuted()
        ghost.toggleSpeakerMuted()
        with(ghost.uiState.value) {
            assertFalse(cameraMicGranted || roomVideoState.localReady || roomVideoState.localMicMuted)
            // Muting the speaker still works for a ghost, since that affects only what it hears.
            assertTrue(roomVideoState.speakerMuted)
        }
        // sendRoomMessage returns false when the message is refused.
        assertFalse(ghost.sendRoomMessage("hoi"))
        assertTrue(anna.uiState.value.roomVideoState.participants.none { !it.isLocal })

        // Per-user mutes ignore case and never take the local user; the mic toggle flips back.
        anna.toggleRemoteAudioMuted("Moderator")
        // The local user's own name is never added to the mute set.
        anna.toggleRemoteAudioMuted("anna")
        // The first spelling given is the one stored.
        assertEquals(setOf("Moderator"), anna.uiState.value.roomVideoState.mutedRemoteUsernames)
        // A different case of the same name removes the entry again.
        anna.toggleRemoteAudioMuted("MODERATOR")
        assertTrue(anna.uiState.value.roomVideoState.mutedRemoteUsernames.isEmpty())
        anna.toggleLocalMicMuted()
        assertTrue(anna.uiState.value.roomVideoState.localMicMuted)
        anna.toggleLocalMicMuted()
        assertFalse(anna.uiState.value.roomVideoState.localMicMuted)
    }

    @Test
    fun theSocketClientReadsWebRtcSignals() {
        val anna = Probe("anna", "nl-muziek").readyForVideo()
        val bram = Probe("bram", "nl-muziek").readyForVideo()
        // Both probes must have seen each other's ready signal before the signals below are sent.
        idleUntil { ("bram" to false) in anna.ready && ("anna" to true) in bram.ready }
        // A blank SDP and a negative index are dropped; the type is lowercased, a missing mid is null.
        bram.client.sendWebRtcOffer("anna", WebRtcSessionDescriptionPayload("bram", "anna", "offer", " "))
        bram.client.sendWebRtcOffer("anna", WebRtcSessionDescriptionPayload("bram", "anna", "OFFER", "v=0"))
        bram.client.sendWebRtcIceCandidate("anna", WebRtcIceCandidatePayload("bram", "anna", "0", -1, "candidate:a"))
        bram.client.sendWebRtcIceCandidate("anna", WebRtcIceCandidatePayload("bram", "anna", null, 0, "candidate:b"))
        // Waiting for the peer-left that follows the signals gives them time to arrive.
        bram.client.leaveRoom()
        idleUntil { anna.left.isNotEmpty() }
        // Only the "OFFER" survives, lowercased; the blank-SDP offer is dropped.
        assertEquals(listOf(WebRtcSessionDescriptionPayload("bram", "anna", "offer", "v=0")), anna.offers)
        // The candidate with index -1 is dropped, and the one without a mid keeps a null mid.
        assertEquals(listOf(WebRtcIceCandidatePayload("bram", "anna", null, 0, "candidate:b")), anna.candidates)
        assertEquals(listOf<String?>("bram"), anna.left)
    }
}
