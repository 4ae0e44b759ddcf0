/*
 * Runs one chat-room session on Android. It binds a room, connects and authenticates a socket,
 * joins the room, then starts native video and negotiates peer connections. Control runs bindRoom
 * → startSocketConnectionIfPossible → handleConnectionStateChanged → startInitialJoin →
 * maybeStartVideoFlow → maybeKickstartPeerFromRoomUsers → handlePeerReady, and
 * scheduleOfferFallback re-sends offers until a peer connects. Socket and WebRTC callbacks,
 * installed in wireCallbacks before each connect, write into one UI state flow and run the video
 * steps again. Fatal server messages end in requireAuthReset or scheduleNavigation, which tear
 * down through stopSession and emit RequireAuth or LeaveRoom after a delay. The fields binding,
 * activeBindingKey and authResetInProgress gate most methods, so what a call does depends on which
 * of them was set before it.
 */
package com.example.squarechatmobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.squarechatmobile.data.FatalRoomExit
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.data.SquareChatSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import java.util.Locale

/**
 * Owns the socket client, the WebRTC controller and the coroutine scope for the session, and
 * onCleared releases them. Instances come from factory. Many public methods return quietly when no
 * room is bound.
 */
class RoomSessionViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    /**
     * Runs the offer-retry jobs and the delayed navigation jobs on the main thread. Main.immediate
     * starts work without a redispatch when the caller is already on main. SupervisorJob keeps one
     * failing job from cancelling its siblings, and onCleared cancels the whole scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val socketClient = SquareChatSocketClient()
    private val webRtcController = SquareChatWebRtcController(application.applicationContext)
    private val sessionStore = SessionStore(application.applicationContext)

    /**
     * The single UI state. Every write goes through updateState, so each change is a copy of the
     * latest value.
     */
    private val _uiState = MutableStateFlow(RoomSessionUiState())
    val uiState: StateFlow<RoomSessionUiState> = _uiState.asStateFlow()

    /**
     * Carries one-shot navigation, toast and permission events. With no replay, an event emitted
     * while nothing collects is lost. Every emitter uses tryEmit, so none ever suspends. Up to 16
     * events queue for a slow collector; past that, tryEmit returns false and the event is
     * dropped.
     */
    private val _events = MutableSharedFlow<RoomUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RoomUiEvent> = _events.asSharedFlow()

    /**
     * The room that is currently bound. It becomes null after a user leave, after a fatal leave or
     * after an auth reset has finished, and most methods bail out while it is null.
     */
    private var binding: RoomBinding? = null
    /**
     * Key of the binding whose session is live. bindRoom compares the new key against it to choose
     * between reapplying state and a full restart.
     */
    private var activeBindingKey: String? = null
    private var connectStarted = false
    /**
     * Stays set while the teardown of requireAuthReset is pending. While set, it reduces
     * connection-state handling to the connected flag, stops video from starting and blocks a
     * second reset. Only bindRoom and leaveRoomByUser clear it.
     */
    private var authResetInProgress = false
    /**
     * Guards maybeReleaseMissingRemotePeer against re-entry. Its peer releases may lead back into
     * the same method through the onState callback.
     */
    private var missingPeerReleaseInProgress = false
    /**
     * The single delayed teardown-and-navigate job. Each new job cancels the previous one, and
     * bindRoom, leaveRoomByUser and onCleared also cancel it.
     */
    private var fatalNavigationJob: Job? = null
    /**
     * Offer-retry jobs keyed by the peer username lowercased with Locale.ROOT, so "Peer" and
     * "peer" share one slot and hold at most one job.
     */
    private val pendingOfferFallbackJobs = mutableMapOf<String, Job>()

    /**
     * Forwards an event name and its key/value details to SquareChatVideoDiagnostics.log, together
     * with the application context.
     */
    private fun diag(event: String, details: Map<String, Any> = emptyMap()) {
        SquareChatVideoDiagnostics.log(appContext, event, details)
    }

    /**
     * Called with the room the screen shows. If the binding key matches the live session, only the
     * UI fields and audio toggles are reapplied and video is nudged. Otherwise the old session is
     * torn down, the state is rebuilt empty and a new socket connection starts.
     */
    fun bindRoom(
        world: World,
        sessionData: SessionData,
        roomId: String,
        roomNameNl: String,
        roomNameEn: String,
        cameraMicGranted: Boolean
    ) {
        val newBinding = RoomBinding(
            world = world,
            sessionData = sessionData,
            roomId = roomId,
            roomNameNl = roomNameNl,
            roomNameEn = roomNameEn
        )
        // Decides the path below. True keeps the socket, users and messages; false restarts
        // everything.
        val sameBinding = activeBindingKey == newBinding.bindingKey
        diag(
            "room.bind",
            mapOf(
                "world" to world.code,
                "roomId" to roomId,
                "username" to (sessionData.username ?: ""),
                "sameBinding" to sameBinding,
                "cameraMicGranted" to cameraMicGranted
            )
        )
        binding = newBinding

        // Set before any state work, so the controller has the local name on the same-binding path
        // as well.
        webRtcController.setLocalUsername(newBinding.sessionData.username?.trim())

        // In ghost mode an observe-only notice replaces the permission error, whatever
        // cameraMicGranted says.
        val ghostMode = roomBindingIsGhostMode(newBinding)

        // Applied on both paths. On a new binding the reset below overwrites it, so it matters
        // mainly when the same room is bound again.
        updateState {
            // Chooses the error text in this order: ghost notice, then no error when granted, then
            // the permission-required text. Example: ghost mode with cameraMicGranted true still
            // shows the ghost notice.
            val updatedBaseVideoState = when {
                ghostMode -> it.roomVideoState.copy(
                    errorMessage = tr(
                        world,
                        "Ghost-mod observe-modus: camera, microfoon en chat blijven uit.",
                        "Ghost observe mode: camera, microphone and chat stay off."
                    )
                )
                cameraMicGranted -> it.roomVideoState.copy(errorMessage = null)
                else -> it.roomVideoState.copy(
                    errorMessage = tr(
                        world,
                        "Camera en microfoon zijn nodig voor native video.",
                        "Camera and microphone are required for native video."
                    )
                )
            }
            // Keeps the existing users and messages. The new base video state is passed through
            // roomSyncVideoState with the current users and the trimmed username.
            it.copy(
                username = newBinding.sessionData.username?.trim().orEmpty(),
                roomId = newBinding.roomId,
                roomNameNl = newBinding.roomNameNl,
                roomNameEn = newBinding.roomNameEn,
                roomDisplayName = roomDisplayName(
                    world = newBinding.world,
                    nl = newBinding.roomNameNl,
                    en = newBinding.roomNameEn
                ),
                roomVideoState = roomSyncVideoState(
                    updatedBaseVideoState,
                    it.roomUsers,
                    newBinding.sessionData.username?.trim().orEmpty()
                ),
                cameraMicGranted = cameraMicGranted
            )
        }

        // Same session: the stored mic and speaker choices are pushed back to the controller so a
        // rebind keeps the user's mutes. Then video start is retried and peers no longer listed
        // are released.
        if (sameBinding) {
            webRtcController.setLocalAudioEnabled(_uiState.value.roomVideoState.localMicEnabled)
            webRtcController.setSpeakerAudioEnabled(_uiState.value.roomVideoState.speakerEnabled)
            maybeStartVideoFlow()
            maybeReleaseMissingRemotePeer()
            return
        }

        // Cleared before teardown, so an earlier reset no longer blocks connection handling and
        // video start for the new session.
        authResetInProgress = false
        // Full teardown of whatever the previous binding left: media released, socket disconnected
        // and state reset.
        stopSession(
            fullRelease = true,
            disconnectSocket = true,
            resetState = true
        )
        // From here on, a bindRoom with the same key takes the lightweight path above.
        activeBindingKey = newBinding.bindingKey
        // The teardown cleared the controller's local name; the new session needs it again.
        webRtcController.setLocalUsername(newBinding.sessionData.username?.trim())
        connectStarted = false
        // Cancelled after stopSession, so a delayed job from the previous session cannot null the
        // new binding or emit LeaveRoom or RequireAuth into it.
        fatalNavigationJob?.cancel()
        // Starts the new session from an empty room. The status says connecting and joinBusy is
        // true. Users, messages, statuses and any fatal message are cleared. The fresh video state
        // carries only the local name and the permission or ghost notice.
        updateState {
            it.copy(
                username = newBinding.sessionData.username?.trim().orEmpty(),
                roomId = newBinding.roomId,
                roomNameNl = newBinding.roomNameNl,
                roomNameEn = newBinding.roomNameEn,
                roomDisplayName = roomDisplayName(
                    world = newBinding.world,
                    nl = newBinding.roomNameNl,
                    en = newBinding.roomNameEn
                ),
                socketConnected = false,
                statusLine = tr(newBinding.world, "Verbinden...", "Connecting..."),
                joinBusy = true,
                joinedRoom = false,
                roomUsers = emptyList(),
                roomMessages = emptyList(),
                privateMessageStatus = null,
                privateMessageStatusIsError = false,
                modActionStatus = null,
                modActionStatusIsError = false,
                fatalRoomMessage = null,
                fatalRoomExitKind = null,
                roomVideoState = roomSyncVideoState(
                    base = RoomVideoUiState(
                    localUsername = newBinding.sessionData.username?.trim().orEmpty(),
                    errorMessage = when {
                        ghostMode -> tr(world, "Ghost-mod observe-modus: camera, microfoon en chat blijven uit.", "Ghost observe mode: camera, microphone and chat stay off.")
                        cameraMicGranted -> null
                        else -> tr(world, "Camera en microfoon zijn nodig voor native video.", "Camera and microphone are required for native video.")
                    }
                    ),
                    users = emptyList(),
                    currentUsername = newBinding.sessionData.username?.trim().orEmpty()
                ),
                cameraMicGranted = cameraMicGranted,
                videoPermissionPrompted = false
            )
        }
        // A new session starts with mic and speaker on in the controller. These are the two calls
        // that the same-binding path replaces with the stored toggles.
        webRtcController.setLocalAudioEnabled(true)
        webRtcController.setSpeakerAudioEnabled(true)
        // Returns early into an auth reset when the username or token is blank.
        startSocketConnectionIfPossible()
    }

    /**
     * Ignored without a binding, and in ghost mode, which has no capture. Otherwise it records the
     * answer, marks the prompt as shown so it is not requested again, and retries the video start.
     */
    fun onCameraAndMicPermissionResult(granted: Boolean) {
        diag("permission.cameraMic.result", mapOf("granted" to granted))
        val currentBinding = binding ?: return
        if (roomBindingIsGhostMode(currentBinding)) return
        updateState {
            val updatedVideoState = if (granted) {
                it.roomVideoState.copy(
                    errorMessage = null
                )
            } else {
                it.roomVideoState.copy(
                    errorMessage = tr(
                        currentBinding.world,
                        "Camera en microfoon zijn nodig voor native video.",
                        "Camera and microphone are required for native video."
                    )
                )
            }
            it.copy(
                cameraMicGranted = granted,
                videoPermissionPrompted = true,
                roomVideoState = roomSyncVideoState(updatedVideoState, it.roomUsers, it.username)
            )
        }
        maybeStartVideoFlow()
    }

    /**
     * Once this is true, maybeStartVideoFlow stops emitting RequestCameraAndMicPermission.
     * bindRoom and a state reset set it back to false.
     */
    fun markVideoPermissionPrompted() {
        updateState { it.copy(videoPermissionPrompted = true) }
    }

    /**
     * Renderer bind and unbind calls go straight to the controller. The identity hash in the log
     * matches a bind with its unbind for the same view object.
     */
    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        diag("vm.renderer.local.bind", mapOf("renderer" to System.identityHashCode(renderer)))
        webRtcController.bindLocalRenderer(renderer)
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        diag("vm.renderer.local.unbind", mapOf("renderer" to System.identityHashCode(renderer)))
        webRtcController.unbindLocalRenderer(renderer)
    }

    /**
     * slotKey names the view slot. Unbinding goes by slot and renderer only, not by remote name.
     */
    fun bindRemoteRenderer(remoteUsername: String, slotKey: String, renderer: SurfaceViewRenderer) {
        diag(
            "vm.renderer.remote.bind",
            mapOf(
                "remote" to remoteUsername,
                "slot" to slotKey,
                "renderer" to System.identityHashCode(renderer)
            )
        )
        webRtcController.bindRemoteRenderer(remoteUsername, slotKey, renderer)
    }

    fun unbindRemoteRenderer(slotKey: String, renderer: SurfaceViewRenderer) {
        diag(
            "vm.renderer.remote.unbind",
            mapOf(
                "slot" to slotKey,
                "renderer" to System.identityHashCode(renderer)
            )
        )
        webRtcController.unbindRemoteRenderer(slotKey, renderer)
    }

    /**
     * Public entry to maybeStartVideoFlow; all the gating happens there.
     */
    fun ensureVideoFlow() {
        diag("video.ensureFlow")
        maybeStartVideoFlow()
    }

    /**
     * Re-attaches renderers after a UI change. It does nothing until the room is joined with no
     * fatal message, and outside ghost mode it also needs the permission.
     */
    fun refreshVideoBindings(forceRestartLocalCapture: Boolean = false) {
        val state = _uiState.value
        diag(
            "video.refreshBindings",
            mapOf(
                "forceRestartLocalCapture" to forceRestartLocalCapture,
                "joined" to state.joinedRoom,
                "cameraMicGranted" to state.cameraMicGranted,
                "fatal" to (state.fatalRoomMessage ?: "")
            )
        )
        if (!state.joinedRoom || state.fatalRoomMessage != null) return

        val ghostMode = roomBindingIsGhostMode(this.binding)
        if (!ghostMode && !state.cameraMicGranted) return

        // Order: make sure video is started, rebind the renderers, contact the listed peers, then
        // release peers that have left.
        maybeStartVideoFlow()
        // Ghost mode has no local capture to restart.
        webRtcController.refreshRendererBindings(!ghostMode && forceRestartLocalCapture)
        maybeKickstartPeerFromRoomUsers()
        maybeReleaseMissingRemotePeer()
    }

    /**
     * Ghost mode skips the permission check because it has no capture. Both paths give the
     * controller the new orientation and refresh the bindings without restarting capture.
     */
    fun onVideoOrientationChanged(isLandscape: Boolean) {
        val state = _uiState.value
        diag(
            "video.orientation",
            mapOf(
                "landscape" to isLandscape,
                "joined" to state.joinedRoom,
                "cameraMicGranted" to state.cameraMicGranted
            )
        )
        if (roomBindingIsGhostMode(binding)) {
            webRtcController.onOrientationChanged(isLandscape)
            refreshVideoBindings(forceRestartLocalCapture = false)
            return
        }
        if (!state.cameraMicGranted) return
        webRtcController.onOrientationChanged(isLandscape)
        refreshVideoBindings(forceRestartLocalCapture = false)
    }

    /**
     * Toggles the local microphone, except in ghost mode. The current muted flag becomes the new
     * enabled flag.
     */
    fun toggleLocalMicMuted() {
        diag("audio.local.toggle", mapOf("currentlyMuted" to _uiState.value.roomVideoState.localMicMuted))
        if (roomBindingIsGhostMode(binding)) return
        // Example: localMicMuted true gives nextEnabled true, so the mic is turned on and the
        // state records localMicEnabled = true.
        val nextEnabled = _uiState.value.roomVideoState.localMicMuted
        webRtcController.setLocalAudioEnabled(nextEnabled)
        syncAudioToggleState(localMicEnabled = nextEnabled)
    }

    /**
     * Unlike the mic toggle, this one also works in ghost mode. It uses the same inversion:
     * speakerMuted true turns the speaker on.
     */
    fun toggleSpeakerMuted() {
        diag("audio.speaker.toggle", mapOf("currentlyMuted" to _uiState.value.roomVideoState.speakerMuted))
        val nextEnabled = _uiState.value.roomVideoState.speakerMuted
        webRtcController.setSpeakerAudioEnabled(nextEnabled)
        syncAudioToggleState(speakerEnabled = nextEnabled)
    }

    /**
     * Needs a joined room with no fatal message, the permission and a ready local stream. Ghost
     * mode never switches the camera.
     */
    fun switchCamera() {
        val state = _uiState.value
        diag(
            "camera.switch.request",
            mapOf(
                "joined" to state.joinedRoom,
                "cameraMicGranted" to state.cameraMicGranted,
                "localReady" to state.roomVideoState.localReady
            )
        )
        if (roomBindingIsGhostMode(binding)) return
        if (!state.joinedRoom || state.fatalRoomMessage != null || !state.cameraMicGranted || !state.roomVideoState.localReady) {
            return
        }
        webRtcController.switchCamera()
    }

    /**
     * Mutes or unmutes one remote user locally. Blank names and the local user, in any letter
     * case, are ignored.
     */
    fun toggleRemoteAudioMuted(remoteUsername: String) {
        val targetUsername = remoteUsername.trim()
        if (targetUsername.isBlank()) return
        if (targetUsername.equals(_uiState.value.username, true)) return

        val currentlyMuted = _uiState.value.roomVideoState.isRemoteMutedLocally(targetUsername)
        // Every spelling that matches the target without regard to case is removed. The target is
        // added back only if it was not muted, so the set holds at most one spelling per user.
        // Example: {"peer1"} toggled with "PEER1", counted as muted, gives {} and enables that
        // user's audio.
        val nextSet = _uiState.value.roomVideoState.mutedRemoteUsernames
            .filterNot { participant -> participant.equals(targetUsername, true) }
            .toMutableSet()
        if (!currentlyMuted) {
            nextSet += targetUsername
        }

        val nextMutedRemoteUsernames = nextSet.toSet()
        // Audio is enabled exactly when the user was muted before, so each call flips it.
        webRtcController.setRemoteAudioEnabled(
            remoteUsername = targetUsername,
            enabled = currentlyMuted
        )
        syncAudioToggleState(mutedRemoteUsernames = nextMutedRemoteUsernames)
    }

    /**
     * The defaults are read from the state at call time. Each caller passes only the field it
     * changes, and the other two keep their current values.
     */
    private fun syncAudioToggleState(
        localMicEnabled: Boolean = _uiState.value.roomVideoState.localMicEnabled,
        speakerEnabled: Boolean = _uiState.value.roomVideoState.speakerEnabled,
        mutedRemoteUsernames: Set<String> = _uiState.value.roomVideoState.mutedRemoteUsernames
    ) {
        updateState {
            val updatedVideoState = it.roomVideoState.copy(
                localMicEnabled = localMicEnabled,
                speakerEnabled = speakerEnabled,
                mutedRemoteUsernames = mutedRemoteUsernames
            )
            it.copy(
                roomVideoState = roomSyncVideoState(updatedVideoState, it.roomUsers, it.username)
            )
        }
    }

    /**
     * Returns false without a binding, in ghost mode (after posting a system notice) or for blank
     * text. Otherwise it returns what sendChatMessage reports. A later failure callback posts the
     * server error, or a generic text, as a system message.
     */
    fun sendRoomMessage(text: String): Boolean {
        val currentBinding = binding ?: return false
        if (roomBindingIsGhostMode(currentBinding)) {
            pushSystem(tr(currentBinding.world, "Ghost-mod kan niet chatten.", "Ghost mod cannot chat."))
            return false
        }
        val trimmed = text.trim()
        if (trimmed.isBlank()) return false
        return socketClient.sendChatMessage(trimmed) { ok, error ->
            if (!ok) {
                pushSystem(error ?: tr(currentBinding.world, "Bericht versturen mislukt.", "Failed to send message."))
            }
        }
    }

    /**
     * The result comes in two steps. The return value says whether the send was handed off, and
     * the callback later sets privateMessageStatus to success or error.
     */
    fun sendPrivateMessage(targetUsername: String, text: String): Boolean {
        val currentBinding = binding ?: return false
        if (roomBindingIsGhostMode(currentBinding)) {
            updateState {
                it.copy(
                    privateMessageStatus = tr(
                        currentBinding.world,
                        "Ghost-mod kan geen privéberichten sturen.",
                        "Ghost mod cannot send private messages."
                    ),
                    privateMessageStatusIsError = true
                )
            }
            return false
        }
        val target = targetUsername.trim()
        val trimmed = text.trim()
        if (target.isBlank() || trimmed.isBlank()) return false

        // The previous status is cleared first, so an old success or error does not linger while
        // the new send is pending.
        updateState {
            it.copy(
                privateMessageStatus = null,
                privateMessageStatusIsError = false
            )
        }

        val sent = socketClient.sendPrivateMessage(target, trimmed) { success, error ->
            updateState {
                it.copy(
                    privateMessageStatus = if (success) tr(
                        currentBinding.world,
                        "Privébericht verzonden naar $target.",
                        "Private message sent to $target."
                    ) else (error ?: tr(
                        currentBinding.world,
                        "Privébericht versturen mislukt.",
                        "Failed to send private message."
                    )),
                    privateMessageStatusIsError = !success
                )
            }
        }
        // The handoff was refused, so a could-not-send error is shown right away.
        if (!sent) {
            updateState {
                it.copy(
                    privateMessageStatus = tr(
                        currentBinding.world,
                        "Privébericht kon niet verstuurd worden.",
                        "Private message could not be sent."
                    ),
                    privateMessageStatusIsError = true
                )
            }
        }
        return sent
    }

    /**
     * Follows the same pattern as the other moderation calls: clear modActionStatus, send, then
     * let the callback or an immediate handoff failure write the outcome. The room is named by the
     * roomId of the binding.
     */
    fun modKickUser(targetUsername: String, reason: String) {
        val currentBinding = binding ?: return
        val target = targetUsername.trim()
        if (target.isBlank()) return
        updateState {
            it.copy(
                modActionStatus = null,
                modActionStatusIsError = false
            )
        }

        val sent = socketClient.modKickUser(
            targetUsername = target,
            roomName = currentBinding.roomId,
            reason = reason.trim()
        ) { success, error ->
            updateState {
                it.copy(
                    modActionStatus = if (success) tr(
                        currentBinding.world,
                        "$target is uit de room verwijderd.",
                        "$target was removed from the room."
                    ) else (error ?: tr(
                        currentBinding.world,
                        "Kick mislukt.",
                        "Kick failed."
                    )),
                    modActionStatusIsError = !success
                )
            }
        }

        if (!sent) {
            updateState {
                it.copy(
                    modActionStatus = tr(
                        currentBinding.world,
                        "Kick kon niet verstuurd worden.",
                        "Kick could not be sent."
                    ),
                    modActionStatusIsError = true
                )
            }
        }
    }

    /**
     * A minutes value at or below zero counts as permanent for the success text, and the value
     * itself is passed on unchanged. Example: 0 gives "banned permanently"; 30 gives "banned for
     * 30 minutes".
     */
    fun modBanUser(targetUsername: String, minutes: Int, reason: String) {
        val currentBinding = binding ?: return
        val target = targetUsername.trim()
        if (target.isBlank()) return
        val isPermanent = minutes <= 0
        updateState {
            it.copy(
                modActionStatus = null,
                modActionStatusIsError = false
            )
        }

        val sent = socketClient.modBanUser(
            targetUsername = target,
            roomName = currentBinding.roomId,
            minutes = minutes,
            reason = reason.trim()
        ) { success, error ->
            updateState {
                it.copy(
                    modActionStatus = if (success) {
                        if (isPermanent) {
                            tr(
                                currentBinding.world,
                                "$target is permanent verbannen.",
                                "$target was banned permanently."
                            )
                        } else {
                            tr(
                                currentBinding.world,
                                "$target is voor $minutes minuten verbannen.",
                                "$target was banned for $minutes minutes."
                            )
                        }
                    } else (error ?: tr(
                        currentBinding.world,
                        "Ban mislukt.",
                        "Ban failed."
                    )),
                    modActionStatusIsError = !success
                )
            }
        }

        if (!sent) {
            updateState {
                it.copy(
                    modActionStatus = tr(
                        currentBinding.world,
                        "Ban kon niet verstuurd worden.",
                        "Ban could not be sent."
                    ),
                    modActionStatusIsError = true
                )
            }
        }
    }

    /**
     * Asks the server to purge and lock the bound room. Status handling matches modKickUser.
     */
    fun modPurgeAndLockRoom() {
        val currentBinding = binding ?: return
        updateState {
            it.copy(
                modActionStatus = null,
                modActionStatusIsError = false
            )
        }

        val sent = socketClient.modRoomPurgeLock(currentBinding.roomId) { success, error ->
            updateState {
                it.copy(
                    modActionStatus = if (success) tr(
                        currentBinding.world,
                        "Room is leeggemaakt en tijdelijk op slot gezet.",
                        "Room was purged and temporarily locked."
                    ) else (error ?: tr(
                        currentBinding.world,
                        "Room purge mislukt.",
                        "Room purge failed."
                    )),
                    modActionStatusIsError = !success
                )
            }
        }

        if (!sent) {
            updateState {
                it.copy(
                    modActionStatus = tr(
                        currentBinding.world,
                        "Room purge kon niet verstuurd worden.",
                        "Room purge could not be sent."
                    ),
                    modActionStatusIsError = true
                )
            }
        }
    }

    /**
     * Warns when a private-message target is missing from the online list, compared without regard
     * to case. A visible target leaves the existing status as it is rather than clearing it.
     */
    fun notifyPrivateTargetVisibility(targetUsername: String) {
        val currentBinding = binding ?: return
        val target = targetUsername.trim()
        if (target.isBlank()) return

        val visible = _uiState.value.roomUsers.any { candidate ->
            candidate.username.equals(target, ignoreCase = true)
        }
        if (visible) return

        updateState {
            it.copy(
                privateMessageStatus = tr(
                    currentBinding.world,
                    "$target is nu niet zichtbaar in de online-lijst.",
                    "$target is not visible in the online list right now."
                ),
                privateMessageStatusIsError = true
            )
        }
    }

    /**
     * Same check as notifyPrivateTargetVisibility, but the warning goes to the moderation status.
     */
    fun notifyModTargetVisibility(targetUsername: String) {
        val currentBinding = binding ?: return
        val target = targetUsername.trim()
        if (target.isBlank()) return

        val visible = _uiState.value.roomUsers.any { candidate ->
            candidate.username.equals(target, ignoreCase = true)
        }
        if (visible) return

        updateState {
            it.copy(
                modActionStatus = tr(
                    currentBinding.world,
                    "$target is nu niet zichtbaar in de online-lijst.",
                    "$target is not visible in the online list right now."
                ),
                modActionStatusIsError = true
            )
        }
    }

    /**
     * User-initiated exit. It clears any reset flag and pending navigation, tears everything down
     * with a state reset, forgets the binding, then emits LeaveRoom. Because the key is forgotten,
     * a later bindRoom for the same room starts a fresh session.
     */
    fun leaveRoomByUser() {
        diag("room.leave.byUser", mapOf("roomId" to _uiState.value.roomId, "username" to _uiState.value.username))
        authResetInProgress = false
        fatalNavigationJob?.cancel()
        stopSession(
            fullRelease = true,
            disconnectSocket = true,
            resetState = true
        )
        binding = null
        activeBindingKey = null
        connectStarted = false
        _events.tryEmit(RoomUiEvent.LeaveRoom)
    }

    /**
     * A blank username or token leads to a session-expired reset with a short 250 ms delay instead
     * of a connection.
     */
    private fun startSocketConnectionIfPossible() {
        val currentBinding = binding ?: return
        val username = currentBinding.sessionData.username?.trim().orEmpty()
        val token = currentBinding.sessionData.token?.trim().orEmpty()
        if (username.isBlank() || token.isBlank()) {
            requireAuthReset(
                message = tr(currentBinding.world, "Sessie verlopen. Log opnieuw in.", "Session expired. Please log in again."),
                kind = FatalRoomExitKind.SESSION_REPLACED,
                delayMs = 250
            )
            return
        }

        // Callbacks are installed before connect, so every connection, room or signaling event has
        // a handler.
        wireCallbacks()
        connectStarted = true
        // apiWorldCode supplies the world code for the socket. Connection changes go to
        // handleConnectionStateChanged, and blank system messages are dropped.
        socketClient.connect(
            world = apiWorldCode(currentBinding.world),
            onConnectionState = { connected, reason ->
                handleConnectionStateChanged(connected, reason)
            },
            onSystemMessage = { message ->
                if (message.isNotBlank()) pushSystem(message)
            }
        )
    }

    /**
     * Installs every callback that drives the session. WebRTC controller output is forwarded to
     * the socket. Socket events for users, chat, signaling, restore and fatal exits update the
     * state and call back into the controller.
     */
    private fun wireCallbacks() {
        webRtcController.setCallbacks(
            onState = { state ->
                diag(
                    "webrtc.state",
                    mapOf(
                        "localReady" to state.localReady,
                        "remote" to (state.remoteUsername ?: ""),
                        "remoteConnected" to state.remoteConnected,
                        "participants" to state.participants.size,
                        "error" to (state.errorMessage ?: "")
                    )
                )
                updateState {
                    // The controller state becomes the new video state. Its error becomes the
                    // status line only when it is non-blank and no fatal message is showing, so a
                    // fatal text is never overwritten.
                    val updatedVideoState = roomSyncVideoState(state, it.roomUsers, it.username)
                    val noFatalMessage = it.fatalRoomMessage == null
                    it.copy(
                        statusLine = if (!updatedVideoState.errorMessage.isNullOrBlank() && noFatalMessage) {
                            updatedVideoState.errorMessage
                        } else {
                            it.statusLine
                        },
                        roomVideoState = updatedVideoState
                    )
                }
                val liveState = _uiState.value.roomVideoState
                if (liveState.remoteConnected) {
                    // A connected remote needs no more offer retries.
                    cancelPendingOfferFallback(liveState.remoteUsername)
                }
                maybeReleaseMissingRemotePeer()
            },
            onOffer = { targetUsername, payload ->
                diag("signaling.offer.out", mapOf("target" to targetUsername, "sdpLen" to payload.sdp.length))
                socketClient.sendWebRtcOffer(targetUsername, payload)
            },
            onAnswer = { targetUsername, payload ->
                diag("signaling.answer.out", mapOf("target" to targetUsername, "sdpLen" to payload.sdp.length))
                socketClient.sendWebRtcAnswer(targetUsername, payload)
            },
            onIceCandidate = { targetUsername, payload ->
                diag(
                    "signaling.ice.out.vm",
                    mapOf(
                        "target" to targetUsername,
                        "mid" to (payload.sdpMid ?: ""),
                        "index" to payload.sdpMLineIndex
                    )
                )
                socketClient.sendWebRtcIceCandidate(targetUsername, payload)
            }
        )

        // Each online-user list replaces roomUsers as a whole. The log keeps only the count and
        // the names cut to 24 characters.
        socketClient.setRoomCallbacks(
            onOnlineUsers = { users ->
                val safeUsers = users.map { user ->
                    RoomUiUser(
                        username = user.username,
                        role = user.role,
                        ghost = user.ghost,
                        gender = user.gender
                    )
                }
                diag(
                    "room.onlineUsers",
                    mapOf(
                        "count" to safeUsers.size,
                        "users" to safeUsers.joinToString("|") { it.username.take(24) }
                    )
                )
                updateState {
                    // Users and video state are written together in one update. Afterwards,
                    // departed peers are released before maybeStartVideoFlow contacts whoever
                    // remains.
                    it.copy(
                        roomUsers = safeUsers,
                        roomVideoState = roomSyncVideoState(
                            base = it.roomVideoState,
                            users = safeUsers,
                            currentUsername = it.username
                        )
                    )
                }
                maybeReleaseMissingRemotePeer()
                maybeStartVideoFlow()
            },
            onChatMessage = { message ->
                updateState {
                    // Each chat message is copied field by field into the UI model and appended
                    // through roomAppendRoomMessage.
                    it.copy(
                        roomMessages = roomAppendRoomMessage(
                            messages = it.roomMessages,
                            message = RoomUiMessage(
                                from = message.from,
                                text = message.text,
                                system = message.system,
                                isPrivate = message.isPrivate,
                                to = message.to,
                                ts = message.ts
                            )
                        )
                    )
                }
            }
        )

        // Incoming signaling goes to the controller only when it comes from another user, compared
        // without regard to case, and only when this device may do video: ghost mode, or
        // permission granted.
        socketClient.setWebRtcCallbacks(
            onPeerReady = { peerUsername, shouldCreateOffer ->
                diag("socket.peerReady", mapOf("peer" to peerUsername, "shouldCreateOffer" to shouldCreateOffer))
                handlePeerReady(peerUsername, shouldCreateOffer)
            },
            onOffer = { payload ->
                diag("socket.offer.in", mapOf("from" to payload.from, "sdpLen" to payload.sdp.length))
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val username = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(username, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    // An offer from the peer means it is negotiating, so the retry job for it
                    // stops.
                    cancelPendingOfferFallback(payload.from)
                    webRtcController.onOffer(payload)
                }
            },
            onAnswer = { payload ->
                diag("socket.answer.in", mapOf("from" to payload.from, "sdpLen" to payload.sdp.length))
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val username = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(username, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    // An answer from the peer likewise ends the retries for it.
                    cancelPendingOfferFallback(payload.from)
                    webRtcController.onAnswer(payload)
                }
            },
            onIceCandidate = { payload ->
                diag("socket.ice.in", mapOf("from" to payload.from, "mid" to (payload.sdpMid ?: ""), "index" to payload.sdpMLineIndex))
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val username = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(username, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    // ICE candidates never touch the retry jobs.
                    webRtcController.onIceCandidate(payload)
                }
            },
            onPeerLeft = { peerUsername ->
                diag("socket.peerLeft", mapOf("peer" to (peerUsername ?: "")))
                cancelPendingOfferFallback(peerUsername)
                webRtcController.onPeerLeft(peerUsername)
            }
        )

        // Reacts to the socket's room-restore result. With a fatal message it only clears
        // joinBusy. On recovery it shows a rejoining status. On a failed recovery while joined it
        // shows the live status if connected and clears joinBusy. When the room is not joined and
        // nothing recovered, nothing changes.
        socketClient.setRestoreStateCallback { recovered ->
            val currentBinding = binding ?: return@setRestoreStateCallback
            val current = _uiState.value
            if (current.fatalRoomMessage != null) {
                updateState { it.copy(joinBusy = false) }
            } else if (recovered) {
                updateState {
                    it.copy(
                        statusLine = tr(currentBinding.world, "Verbinding hersteld. Room opnieuw verbinden...", "Connection restored. Rejoining room..."),
                        joinBusy = true
                    )
                }
            } else if (current.joinedRoom) {
                updateState {
                    it.copy(
                        statusLine = if (it.socketConnected) tr(currentBinding.world, "Verbinding actief.", "Connection active.") else it.statusLine,
                        joinBusy = false
                    )
                }
            }
        }

        // Fatal exits from the socket split the same way as join failures: a fresh-auth kind
        // resets auth, and any other kind leaves the room.
        socketClient.setFatalCallback { fatal ->
            handleFatalExit(fatal)
        }
    }

    /**
     * While an auth reset is pending, only socketConnected is tracked, so a reconnect cannot
     * restart the join.
     */
    private fun handleConnectionStateChanged(connected: Boolean, reason: String?) {
        diag("socket.connection", mapOf("connected" to connected, "message" to (reason ?: "")))
        val currentBinding = binding ?: return
        if (authResetInProgress) {
            updateState { it.copy(socketConnected = connected) }
            return
        }
        // Snapshot taken before socketConnected is written; the connected branch decides from it.
        val previous = _uiState.value
        updateState {
            it.copy(socketConnected = connected)
        }

        // On disconnect, a fatal text stays on screen. A joined room shows a reconnecting status
        // with joinBusy true. Before the first join, the status shows the server reason or a
        // generic text and joinBusy is cleared.
        if (!connected) {
            val details = reason?.trim().orEmpty()
            val current = _uiState.value
            if (current.fatalRoomMessage != null) {
                updateState {
                    it.copy(
                        statusLine = current.fatalRoomMessage.orEmpty()
                    )
                }
                return
            }

            if (current.joinedRoom) {
                updateState {
                    it.copy(
                        statusLine = if (details.isNotBlank()) {
                            tr(currentBinding.world, "Verbinding tijdelijk weg (${details}). Opnieuw verbinden...", "Connection temporarily lost ($details). Reconnecting...")
                        } else {
                            tr(currentBinding.world, "Verbinding tijdelijk weg. Opnieuw verbinden...", "Connection temporarily lost. Reconnecting...")
                        },
                        joinBusy = true
                    )
                }
            } else {
                updateState {
                    it.copy(
                        joinBusy = false,
                        statusLine = if (details.isNotBlank()) details else tr(currentBinding.world, "Verbinding weg.", "Connection lost.")
                    )
                }
            }
            return
        }

        // On connect, a fatal state stays as it is. Before any join, the first join starts. During
        // a rejoin, the status says the room is being restored. Otherwise it reports an active
        // connection. Example: joinedRoom false leads to startInitialJoin.
        if (previous.fatalRoomMessage != null) return
        if (!previous.joinedRoom) {
            startInitialJoin()
            return
        }

        if (previous.joinBusy) {
            updateState {
                it.copy(statusLine = tr(currentBinding.world, "Socket verbonden. Room herstellen...", "Socket connected. Restoring room..."))
            }
            return
        }

        updateState { it.copy(statusLine = tr(currentBinding.world, "Verbinding actief.", "Connection active.")) }
    }

    /**
     * Authenticates, then joins the bound room. Credentials are checked again here, and blank ones
     * lead to the same 250 ms session-expired reset as at connect.
     */
    private fun startInitialJoin() {
        diag("room.join.start")
        val currentBinding = binding ?: return
        val username = currentBinding.sessionData.username?.trim().orEmpty()
        val token = currentBinding.sessionData.token?.trim().orEmpty()
        // The stored audience is trimmed and lowercased with Locale.ROOT. Only a null value falls
        // back to the audience the server returns at auth.
        val audience = currentBinding.sessionData.audience?.trim()?.lowercase(Locale.ROOT)
        if (username.isBlank() || token.isBlank()) {
            requireAuthReset(
                message = tr(currentBinding.world, "Sessie verlopen. Log opnieuw in.", "Session expired. Please log in again."),
                kind = FatalRoomExitKind.SESSION_REPLACED,
                delayMs = 250
            )
            return
        }

        // Any earlier fatal message is cleared, so a new attempt starts from an empty error state.
        updateState {
            it.copy(
                joinBusy = true,
                statusLine = tr(currentBinding.world, "Socket verbonden. Authenticeren...", "Socket connected. Authenticating..."),
                fatalRoomMessage = null,
                fatalRoomExitKind = null
            )
        }

        socketClient.authenticate(username, token) { ok, _, worldAudienceFromServer, authError ->
            if (!ok) {
                // The error text is mapped to a fatal kind. The !! below relies on
                // requiresFreshAuth being true only for a non-null kind.
                val fatalKind = socketClient.serverMessageToFatalKind(authError)
                val authMessage = authError?.takeIf { it.isNotBlank() }
                    ?: tr(currentBinding.world, "Authenticatie via socket mislukt.", "Socket authentication failed.")
                // Fresh-auth kinds reset the session with a toast. Other failures stay on this
                // screen, with the error as fatal message and status and no navigation.
                if (socketClient.requiresFreshAuth(fatalKind)) {
                    requireAuthReset(authMessage, fatalKind!!, showToast = true)
                } else {
                    updateState {
                        it.copy(
                            socketConnected = false,
                            joinBusy = false,
                            joinedRoom = false,
                            fatalRoomMessage = authMessage,
                            fatalRoomExitKind = fatalKind,
                            statusLine = authMessage
                        )
                    }
                }
                return@authenticate
            }

            updateState {
                it.copy(statusLine = tr(currentBinding.world, "Room joinen...", "Joining room..."))
            }

            // Joins using the roomId of the binding. Success marks the room as joined and starts
            // video. Errors follow the same fresh-auth split as authentication.
            socketClient.joinRoom(
                username = username,
                token = token,
                roomName = currentBinding.roomId,
                audience = audience ?: worldAudienceFromServer,
                onSuccess = { joinedName, _ ->
                    diag("room.join.success", mapOf("joinedName" to joinedName))
                    updateState {
                        // A blank server name falls back to the room display name built from the
                        // binding.
                        val shownName = joinedName.ifBlank {
                            roomDisplayName(
                                world = currentBinding.world,
                                nl = currentBinding.roomNameNl,
                                en = currentBinding.roomNameEn
                            )
                        }
                        it.copy(
                            joinBusy = false,
                            joinedRoom = true,
                            fatalRoomMessage = null,
                            fatalRoomExitKind = null,
                            statusLine = tr(currentBinding.world, "Verbonden met room: $shownName", "Connected to room: $shownName")
                        )
                    }
                    maybeStartVideoFlow()
                },
                onError = { errorMessage ->
                    diag("room.join.error", mapOf("error" to errorMessage))
                    val fatalKind = socketClient.serverMessageToFatalKind(errorMessage)
                    if (socketClient.requiresFreshAuth(fatalKind)) {
                        requireAuthReset(errorMessage, fatalKind!!, showToast = true)
                    } else {
                        updateState {
                            it.copy(
                                joinBusy = false,
                                joinedRoom = false,
                                fatalRoomMessage = errorMessage,
                                fatalRoomExitKind = fatalKind,
                                statusLine = errorMessage
                            )
                        }
                        // Unlike the auth failure path, a join error also raises a toast. The
                        // screen stays on the fatal message.
                        _events.tryEmit(RoomUiEvent.ToastMessage(errorMessage))
                    }
                }
            )
        }
    }

    /**
     * Central video step, called from many places. Each guard returns early, so repeated calls act
     * only once the conditions allow.
     */
    private fun maybeStartVideoFlow() {
        diag(
            "video.flow.maybeStart",
            mapOf(
                "authReset" to authResetInProgress,
                "joined" to _uiState.value.joinedRoom,
                "cameraMicGranted" to _uiState.value.cameraMicGranted,
                "localReady" to _uiState.value.roomVideoState.localReady
            )
        )
        // Video never starts while an auth reset is pending, without a binding, before the join or
        // under a fatal message.
        if (authResetInProgress) return
        val currentBinding = binding ?: return
        val state = _uiState.value
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        if (!state.joinedRoom || state.fatalRoomMessage != null) return

        // Ghost mode: observe only, join the video room with no name, and contact the listed
        // peers.
        if (ghostMode) {
            diag("video.flow.ghostMode")
            webRtcController.setObserveOnly(true)
            socketClient.joinVideoRoom(null)
            maybeKickstartPeerFromRoomUsers()
            return
        }

        webRtcController.setObserveOnly(false)

        // Without permission, it is requested once per session. videoPermissionPrompted is set
        // before the event, so later calls only wait.
        if (!state.cameraMicGranted) {
            diag("video.flow.waitPermission", mapOf("prompted" to state.videoPermissionPrompted))
            if (!state.videoPermissionPrompted) {
                updateState { it.copy(videoPermissionPrompted = true) }
                _events.tryEmit(RoomUiEvent.RequestCameraAndMicPermission)
            }
            return
        }

        // Starts local capture if it is not ready. On failure an existing error text is kept as it
        // is, and the generic start-failed message is set only when there is none.
        if (!state.roomVideoState.localReady) {
            val started = webRtcController.startLocalMedia()
            if (!started) {
                val errorText = state.roomVideoState.errorMessage
                if (!errorText.isNullOrBlank()) return
                diag("video.flow.localStartFailed")
                updateState {
                    it.copy(
                        roomVideoState = roomSyncVideoState(
                            it.roomVideoState.copy(
                                errorMessage = tr(currentBinding.world, "Native video starten mislukt.", "Starting native video failed.")
                            ),
                            it.roomUsers,
                            it.username
                        )
                    )
                }
                return
            }
        }
        diag("video.flow.localReady", mapOf("username" to (currentBinding.sessionData.username?.trim().orEmpty())))

        // With capture started, the local user joins the video room, readiness is announced over
        // the socket, and then the listed peers are contacted. The kickstart reads the state again
        // and returns if localReady has not reached it yet.
        socketClient.joinVideoRoom(currentBinding.sessionData.username?.trim())
        socketClient.sendWebRtcReady()
        maybeKickstartPeerFromRoomUsers()
    }

    /**
     * Collects each listed user except the local one, without duplicates in any letter case, and
     * calls handlePeerReady without asking for an offer. Non-ghost sessions therefore start no
     * offers here and have their retry jobs cancelled; ghost sessions always offer inside
     * handlePeerReady.
     */
    private fun maybeKickstartPeerFromRoomUsers() {
        val currentBinding = binding ?: return
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        val state = _uiState.value
        if (!state.joinedRoom || state.fatalRoomMessage != null) return
        // Non-ghost sessions need the permission and a ready local stream before contacting peers.
        if (!ghostMode && (!state.cameraMicGranted || !state.roomVideoState.localReady)) return

        val username = currentBinding.sessionData.username?.trim().orEmpty()
        if (username.isBlank()) return

        val candidates = mutableListOf<String>()
        state.roomUsers.forEach { user ->
            val clean = user.username.trim()
            if (clean.isNotBlank() && !clean.equals(username, ignoreCase = true) &&
                candidates.none { it.equals(clean, ignoreCase = true) }
            ) {
                candidates += clean
            }
        }
        if (candidates.isEmpty()) return

        // The current remote goes first, then the others in sorted order.
        val ordered = buildList<String> {
            // Example: users [b, A, c, B], local c, current remote b. Candidates are [b, A], since
            // B duplicates b, and the order is [b, A]. The remote is added with the spelling
            // stored in the video state.
            val currentRemote = state.roomVideoState.remoteUsername?.trim().orEmpty()
            if (currentRemote.isNotBlank() && candidates.any { it.equals(currentRemote, ignoreCase = true) }) {
                add(currentRemote)
            }
            candidates.sortedBy { it.lowercase(Locale.ROOT) }.forEach { candidate ->
                if (none { it.equals(candidate, ignoreCase = true) }) add(candidate)
            }
        }

        ordered.forEach { candidate ->
            handlePeerReady(candidate, shouldCreateOffer = false)
        }
    }


    /**
     * Handles one peer becoming reachable, whether the socket reports it or the kickstart does.
     * The guards below decide whether the controller hears about it at all.
     */
    private fun handlePeerReady(peerUsername: String, shouldCreateOffer: Boolean) {
        diag("peer.ready.handle", mapOf("peer" to peerUsername, "shouldCreateOffer" to shouldCreateOffer))
        val currentBinding = binding ?: return
        val remote = peerUsername.trim()
        val localUsername = currentBinding.sessionData.username?.trim().orEmpty()
        val state = _uiState.value
        // Blank names and the local user are skipped, and so is any session that is neither ghost
        // nor granted, not joined, or fatal.
        if (remote.isBlank() || remote.equals(localUsername, ignoreCase = true)) return
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        if (!(ghostMode || state.cameraMicGranted) || !state.joinedRoom || state.fatalRoomMessage != null) return
        // Only peers still in the online list are contacted. A peer-ready for a user not yet
        // listed is dropped here.
        val remoteStillInRoom = state.roomUsers.any { candidate ->
            candidate.username.equals(remote, ignoreCase = true)
        }
        if (!remoteStillInRoom) {
            return
        }
        // A live remote needs no negotiation, so its pending retries stop.
        if (state.roomVideoState.hasLiveRemote(remote)) {
            cancelPendingOfferFallback(remote)
            return
        }

        // Ghost sessions always create the offer and get no retry job.
        if (ghostMode) {
            webRtcController.onPeerReady(remote, shouldCreateOffer = true)
            return
        }

        // Otherwise the caller's choice stands. Offering schedules retries; not offering cancels
        // any.
        webRtcController.onPeerReady(remote, shouldCreateOffer = shouldCreateOffer)
        if (shouldCreateOffer) {
            scheduleOfferFallback(remote)
        } else {
            cancelPendingOfferFallback(remote)
        }
    }

    // Re-sends the offer after growing delays while the peer stays unconnected.
    private fun scheduleOfferFallback(peerUsername: String) {
        val remote = peerUsername.trim()
        if (remote.isBlank()) return
        cancelPendingOfferFallback(remote)
        // Any earlier job for the same peer is cancelled first. Without interruption the timeline
        // is: about 1500 ms re-offer; about 3300 ms reset and about 3420 ms offer; about 5620 ms
        // reset and about 5740 ms offer.
        pendingOfferFallbackJobs[remote.lowercase(Locale.ROOT)] = appScope.launch {
            val retryDelays = listOf(1500L, 1800L, 2200L)
            for ((index, delayMs) in retryDelays.withIndex()) {
                delay(delayMs)
                // The binding is read again on every pass, so a leave or a reset that nulls it
                // ends the job.
                val currentBinding = binding ?: return@launch
                val state = _uiState.value
                val localUsername = currentBinding.sessionData.username?.trim().orEmpty()
                val remoteStillInRoom = state.roomUsers.any { candidate ->
                    candidate.username.equals(remote, ignoreCase = true)
                }
                val remoteAlreadyConnected = state.roomVideoState.hasLiveRemote(remote)
                if (!state.joinedRoom || state.fatalRoomMessage != null) return@launch
                // Permission and local readiness are required only outside ghost mode. Any failed
                // check ends the whole job, not just this pass.
                if (!roomBindingIsGhostMode(currentBinding) && !state.cameraMicGranted) return@launch
                if (!roomBindingIsGhostMode(currentBinding) && !state.roomVideoState.localReady) return@launch
                if (localUsername.isBlank() || remote.equals(localUsername, ignoreCase = true)) return@launch
                if (!remoteStillInRoom || remoteAlreadyConnected) return@launch

                // The first retry only re-sends the offer. The later retries reset the peer before
                // offering.
                if (index == 0) {
                    webRtcController.onPeerReady(remote, shouldCreateOffer = true)
                    continue
                }

                // Last resort: tear down one possibly-stuck peer connection and retry offer cleanly.
                webRtcController.onPeerLeft(remote)
                // After a short pause, the same checks run again on fresh state before the offer
                // goes out.
                delay(120)
                val afterResetState = _uiState.value
                val remoteStillInRoomAfterReset = afterResetState.roomUsers.any { candidate ->
                    candidate.username.equals(remote, ignoreCase = true)
                }
                val remoteAlreadyConnectedAfterReset = afterResetState.roomVideoState.hasLiveRemote(remote)
                if (!afterResetState.joinedRoom || afterResetState.fatalRoomMessage != null) return@launch
                if (!roomBindingIsGhostMode(currentBinding) && !afterResetState.cameraMicGranted) return@launch
                if (!roomBindingIsGhostMode(currentBinding) && !afterResetState.roomVideoState.localReady) return@launch
                if (!remoteStillInRoomAfterReset || remoteAlreadyConnectedAfterReset) return@launch
                webRtcController.onPeerReady(remote, shouldCreateOffer = true)
            }
        }
    }

    /**
     * The key is trimmed and lowercased exactly as in scheduleOfferFallback. Blank or null names
     * do nothing.
     */
    private fun cancelPendingOfferFallback(peerUsername: String?) {
        val remote = peerUsername?.trim().orEmpty()
        if (remote.isBlank()) return
        pendingOfferFallbackJobs.remove(remote.lowercase(Locale.ROOT))?.cancel()
    }

    /**
     * Cancels every retry job. stopSession calls this first, so no retry acts during teardown.
     */
    private fun cancelAllPendingOfferFallbacks() {
        pendingOfferFallbackJobs.values.forEach { it.cancel() }
        pendingOfferFallbackJobs.clear()
    }

    /**
     * Releases remote video participants whose user is gone from the room list. Example: users
     * [me, p1] and participants local me, p1, p2. Then p2 has its retry cancelled and gets
     * onPeerLeft.
     */
    private fun maybeReleaseMissingRemotePeer() {
        if (missingPeerReleaseInProgress) return
        val state = _uiState.value
        val activeRemoteUsernames = mutableListOf<String>()
        state.roomUsers.forEach { user ->
            val clean = user.username.trim()
            if (clean.isNotBlank() && !clean.equals(state.username, ignoreCase = true) &&
                activeRemoteUsernames.none { it.equals(clean, ignoreCase = true) }
            ) {
                activeRemoteUsernames += clean
            }
        }

        // Remote video participants that are no longer in the room's user list.
        val missingRemoteParticipants = mutableListOf<String>()
        // Participants marked isLocal are never released. Each missing name is collected once, in
        // any letter case.
        state.roomVideoState.participants
            .filter { !it.isLocal }
            .forEach { participant ->
                val clean = participant.username.trim()
                if (clean.isNotBlank() &&
                    activeRemoteUsernames.none { it.equals(clean, ignoreCase = true) } &&
                    missingRemoteParticipants.none { it.equals(clean, ignoreCase = true) }
                ) {
                    missingRemoteParticipants += clean
                }
            }

        if (missingRemoteParticipants.isEmpty()) return

        // The flag is reset in finally, so an exception from the controller does not leave
        // releases disabled.
        missingPeerReleaseInProgress = true
        try {
            missingRemoteParticipants.forEach { missing ->
                cancelPendingOfferFallback(missing)
                webRtcController.onPeerLeft(missing)
            }
        } finally {
            missingPeerReleaseInProgress = false
        }
    }

    /**
     * Shows the text both as status line and as a system chat line. The sender is "Systeem" for
     * World.NL and "System" otherwise. Nothing happens without a binding or for blank text.
     */
    private fun pushSystem(text: String) {
        val currentBinding = binding ?: return
        val clean = text.trim()
        if (clean.isBlank()) return

        updateState {
            it.copy(
                statusLine = clean,
                roomMessages = roomAppendRoomMessage(
                    it.roomMessages,
                    RoomUiMessage(
                        from = if (currentBinding.world == World.NL) "Systeem" else "System",
                        text = clean,
                        system = true,
                        isPrivate = false,
                        to = null,
                        ts = null
                    )
                )
            )
        }
    }

    /**
     * Fresh-auth kinds go to requireAuthReset. Other kinds mark the room as fatal, toast the
     * message, and leave the room after the default 1500 ms.
     */
    private fun handleFatalExit(fatal: FatalRoomExit) {
        if (socketClient.requiresFreshAuth(fatal.kind)) {
            requireAuthReset(fatal.message, fatal.kind, showToast = true)
            return
        }

        updateState {
            it.copy(
                socketConnected = false,
                joinBusy = false,
                joinedRoom = false,
                fatalRoomMessage = fatal.message,
                fatalRoomExitKind = fatal.kind,
                statusLine = fatal.message
            )
        }
        _events.tryEmit(RoomUiEvent.ToastMessage(fatal.message))
        scheduleNavigation(requireAuth = false)
    }

    /**
     * Only one reset runs at a time. The socket is dropped at once and the fatal message is shown
     * right away. The delayed job then releases media without touching the socket again, and keeps
     * the state (resetState false), so the message stays visible until RequireAuth. The flag stays
     * set until the next bindRoom or leaveRoomByUser.
     */
    private fun requireAuthReset(
        message: String,
        kind: FatalRoomExitKind = FatalRoomExitKind.SESSION_REPLACED,
        showToast: Boolean = false,
        delayMs: Long = 1500
    ) {
        if (authResetInProgress) return
        authResetInProgress = true
        updateState {
            it.copy(
                socketConnected = false,
                joinBusy = false,
                joinedRoom = false,
                fatalRoomMessage = message,
                fatalRoomExitKind = kind,
                statusLine = message
            )
        }
        if (showToast) {
            _events.tryEmit(RoomUiEvent.ToastMessage(message))
        }

        // Errors from disconnect are ignored, so the reset still schedules its navigation.
        try {
            socketClient.disconnect()
        } catch (_: Exception) {
        }
        connectStarted = false
        fatalNavigationJob?.cancel()
        // Replaces any earlier navigation job, so only one RequireAuth is emitted. The default delay
        // is 1500 ms; missing credentials use 250 ms.
        fatalNavigationJob = appScope.launch {
            if (delayMs > 0) delay(delayMs)
            stopSession(
                fullRelease = true,
                disconnectSocket = false,
                resetState = false
            )
            // Binding and key are cleared only after teardown, so the fatal message stays tied to
            // the bound room until RequireAuth.
            binding = null
            activeBindingKey = null
            connectStarted = false
            _events.tryEmit(RoomUiEvent.RequireAuth)
        }
    }

    /**
     * With requireAuth, it reuses the fatal text and kind already shown, or session-expired
     * defaults, and hands off to requireAuthReset. Otherwise it replaces any pending job with one
     * that waits delayMs, tears down fully with a state reset and emits LeaveRoom.
     */
    private fun scheduleNavigation(requireAuth: Boolean, delayMs: Long = 1500) {
        if (requireAuth) {
            // The world may be null here because the binding may already be cleared.
            val messageText = _uiState.value.fatalRoomMessage ?: tr(binding?.world, "Sessie verlopen. Log opnieuw in.", "Session expired. Please log in again.")
            val kindValue = _uiState.value.fatalRoomExitKind ?: FatalRoomExitKind.SESSION_REPLACED
            requireAuthReset(messageText, kindValue, delayMs = delayMs)
            return
        }
        fatalNavigationJob?.cancel()
        fatalNavigationJob = appScope.launch {
            if (delayMs > 0) delay(delayMs)
            // stopSession runs while the binding is still set, so its left-room status uses the
            // bound world. The binding is cleared right after.
            stopSession(
                fullRelease = true,
                disconnectSocket = true,
                resetState = true
            )
            binding = null
            activeBindingKey = null
            connectStarted = false
            _events.tryEmit(RoomUiEvent.LeaveRoom)
        }
    }

    /**
     * Shared teardown. Retries are cancelled first, and each external call is wrapped so that one
     * failure does not skip the rest. fullRelease chooses release over releaseCall.
     */
    private fun stopSession(
        fullRelease: Boolean,
        disconnectSocket: Boolean,
        resetState: Boolean
    ) {
        cancelAllPendingOfferFallbacks()
        try {
            if (fullRelease) {
                webRtcController.release()
            } else {
                webRtcController.releaseCall()
            }
        } catch (_: Exception) {
        }
        try {
            // leaveRoom runs even when the socket stays connected, as on the auth-reset path.
            socketClient.leaveRoom()
        } catch (_: Exception) {
        }
        if (disconnectSocket) {
            try {
                socketClient.disconnect()
            } catch (_: Exception) {
            }
            connectStarted = false
        }
        // The controller's local name is always cleared; bindRoom sets it again after a restart.
        webRtcController.setLocalUsername(null)

        // resetState clears every session field but keeps the username, the room fields and
        // cameraMicGranted.
        if (resetState) {
            updateState {
                it.copy(
                    socketConnected = false,
                    statusLine = tr(binding?.world, "Room verlaten.", "Left room."),
                    joinBusy = false,
                    joinedRoom = false,
                    roomUsers = emptyList(),
                    roomMessages = emptyList(),
                    privateMessageStatus = null,
                    privateMessageStatusIsError = false,
                    modActionStatus = null,
                    modActionStatusIsError = false,
                    fatalRoomMessage = null,
                    fatalRoomExitKind = null,
                    roomVideoState = RoomVideoUiState(),
                    videoPermissionPrompted = false
                )
            }
        }
    }

    /**
     * Reads the current value, applies transform and writes the result back.
     */
    private fun updateState(transform: (RoomSessionUiState) -> RoomSessionUiState) {
        _uiState.value = transform(_uiState.value)
    }

    /**
     * The navigation job is cancelled first, so no delayed teardown runs after clearing. Teardown
     * then runs without a state reset, and the scope is cancelled last.
     */
    override fun onCleared() {
        fatalNavigationJob?.cancel()
        stopSession(
            fullRelease = true,
            disconnectSocket = true,
            resetState = false
        )
        appScope.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Factory that always builds this view model with the given application, whatever class is
         * requested. The cast is unchecked.
         */
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return RoomSessionViewModel(application) as T
                }
            }
        }
    }
}
