package com.example.squarechatmobile

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.example.squarechatmobile.data.WebRtcIceCandidatePayload
import com.example.squarechatmobile.data.WebRtcSessionDescriptionPayload
import java.util.Locale
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The room's WebRTC side: one local camera and microphone, and one PeerConnection per remote
 * user. Offers, answers and ICE candidates go out through the callbacks, and the video state goes
 * out through onState whenever local media, a peer or a remote track changes. The audio switches
 * publish nothing: the view model records them itself, and the next state carries them. All public
 * calls are made on the main thread, and every WebRTC callback is moved there before it touches
 * any state.
 */
class SquareChatWebRtcController(context: Context) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var stateCallback: ((RoomVideoUiState) -> Unit)? = null
    private var offerCallback: ((String, WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var answerCallback: ((String, WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var iceCandidateCallback: ((String, WebRtcIceCandidatePayload) -> Unit)? = null

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null

    private var localUsername: String? = null
    private var observeOnly = false
    private var localAudioEnabled = true
    private var speakerEnabled = true
    private val mutedRemoteUsernames = mutableSetOf<String>()

    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var frontCamera = true
    private var landscape = false

    /**
     * Keyed by the trimmed, lowercased username, so case variants of one user share a peer.
     */
    private val peers = linkedMapOf<String, Peer>()

    /**
     * Renderer registrations belong to the screen, not to the call, so they outlive release();
     * initializedRenderers says which renderers currently hold an init() from this controller.
     */
    private val localRenderers = mutableSetOf<SurfaceViewRenderer>()
    private val remoteSlots = mutableMapOf<String, RemoteSlot>()
    private val initializedRenderers = mutableSetOf<SurfaceViewRenderer>()

    /**
     * Audio mode and speakerphone as they were before the call took the audio over; null while
     * the call does not hold it.
     */
    private var savedAudioMode: Int? = null
    private var savedSpeakerphoneOn = false

    private class Peer(val username: String, val connection: PeerConnection) {
        var remoteVideoTrack: VideoTrack? = null
        var remoteAudioTrack: AudioTrack? = null
        var connected = false
        var remoteDescriptionSet = false

        /**
         * Candidates that arrive before the remote description can't be added yet.
         */
        val pendingCandidates = mutableListOf<IceCandidate>()
    }

    private class RemoteSlot(val username: String, val renderer: SurfaceViewRenderer)

    private fun diag(event: String, details: Map<String, Any> = emptyMap()) {
        SquareChatVideoDiagnostics.log(appContext, event, details)
    }

    fun setCallbacks(
        onState: (RoomVideoUiState) -> Unit,
        onOffer: (String, WebRtcSessionDescriptionPayload) -> Unit,
        onAnswer: (String, WebRtcSessionDescriptionPayload) -> Unit,
        onIceCandidate: (String, WebRtcIceCandidatePayload) -> Unit
    ) {
        stateCallback = onState
        offerCallback = onOffer
        answerCallback = onAnswer
        iceCandidateCallback = onIceCandidate
    }

    fun setLocalUsername(username: String?) {
        localUsername = username?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Observe-only (ghost) sessions send nothing: local media is stopped and offers only ask to
     * receive.
     */
    fun setObserveOnly(observeOnly: Boolean) {
        this.observeOnly = observeOnly
        if (observeOnly && localVideoTrack != null) {
            stopLocalMedia()
            publishState()
        }
    }

    /**
     * Starts the front camera (else the first one) and the microphone. True when local media
     * runs afterwards, also when it already ran.
     */
    fun startLocalMedia(): Boolean {
        if (observeOnly) return false
        if (localVideoTrack != null) return true
        diag("webrtc.local.start", mapOf("landscape" to landscape))
        return try {
            val factory = ensureFactory()
            val enumerator = Camera2Enumerator(appContext)
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
                ?: throw IllegalStateException("No camera")
            frontCamera = enumerator.isFrontFacing(deviceName)
            val newCapturer = enumerator.createCapturer(deviceName, null)
            capturer = newCapturer
            val helper = SurfaceTextureHelper.create("CaptureThread", ensureEglBase().eglBaseContext)
            surfaceTextureHelper = helper
            val newVideoSource = factory.createVideoSource(newCapturer.isScreencast)
            videoSource = newVideoSource
            newCapturer.initialize(helper, appContext, newVideoSource.capturerObserver)
            startCapture(newCapturer)
            val newAudioSource = factory.createAudioSource(MediaConstraints())
            audioSource = newAudioSource

            val streamId = localStreamId()
            val videoTrack = factory.createVideoTrack("$streamId-video", newVideoSource)
            localVideoTrack = videoTrack
            localAudioTrack = factory.createAudioTrack("$streamId-audio", newAudioSource).also {
                it.setEnabled(localAudioEnabled)
            }
            localRenderers.forEach { renderer ->
                renderer.setMirror(frontCamera)
                attach(videoTrack, renderer)
            }
            startAudioRouting()
            publishState()
            true
        } catch (e: Exception) {
            // Nothing ran before and nothing runs now, so there is no state to publish; the view
            // model shows its own failure text.
            diag("webrtc.local.failed", mapOf("error" to (e.message ?: e.toString())))
            stopLocalMedia()
            false
        }
    }

    /**
     * Only the offering side acts: the peer is made (or kept while it has no answer yet) and an
     * offer goes out. A connected peer is left alone. Without the offer flag the other side
     * offers, and the peer is made when its offer arrives.
     */
    fun onPeerReady(remoteUsername: String, shouldCreateOffer: Boolean) {
        val remote = remoteUsername.trim()
        if (remote.isBlank() || remote.equals(localUsername, ignoreCase = true)) return
        diag("webrtc.peerReady", mapOf("peer" to remote, "shouldCreateOffer" to shouldCreateOffer))
        if (!shouldCreateOffer) return
        val existing = peers[peerKey(remote)]
        if (existing?.connected == true) return
        val peer = when {
            existing == null -> createPeer(remote)
            // A half-done negotiation starts over on a fresh connection.
            existing.remoteDescriptionSet -> {
                closePeer(existing)
                createPeer(remote)
            }
            else -> existing
        } ?: return
        peer.connection.createOffer(
            sdpObserver("offer", onCreated = { offer ->
                if (!isCurrent(peer)) return@sdpObserver
                peer.connection.setLocalDescription(
                    sdpObserver("offer.local", onSet = {
                        if (!isCurrent(peer)) return@sdpObserver
                        offerCallback?.invoke(peer.username, descriptionPayload(peer, offer))
                    }),
                    offer
                )
            }),
            offerConstraints()
        )
    }

    /**
     * An offer always gets a fresh connection, since the other side offers only from a new or
     * unconnected one. When both sides offered at once, the side whose name sorts first keeps
     * its own offer and the other side answers it.
     */
    fun onOffer(payload: WebRtcSessionDescriptionPayload) {
        val remote = payload.from.trim()
        if (remote.isBlank()) return
        val existing = peers[peerKey(remote)]
        if (existing != null &&
            existing.connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
            peerKey(localUsername.orEmpty()) < peerKey(remote)
        ) {
            diag("webrtc.offer.glareKept", mapOf("peer" to remote))
            return
        }
        existing?.let { closePeer(it) }
        val peer = createPeer(remote) ?: return
        peer.connection.setRemoteDescription(
            sdpObserver("offer.remote", onSet = {
                if (!isCurrent(peer)) return@sdpObserver
                peer.remoteDescriptionSet = true
                addPendingCandidates(peer)
                peer.connection.createAnswer(
                    sdpObserver("answer", onCreated = { answer ->
                        if (!isCurrent(peer)) return@sdpObserver
                        peer.connection.setLocalDescription(
                            sdpObserver("answer.local", onSet = {
                                if (!isCurrent(peer)) return@sdpObserver
                                answerCallback?.invoke(peer.username, descriptionPayload(peer, answer))
                            }),
                            answer
                        )
                    }),
                    MediaConstraints()
                )
            }),
            SessionDescription(SessionDescription.Type.OFFER, payload.sdp)
        )
    }

    fun onAnswer(payload: WebRtcSessionDescriptionPayload) {
        val peer = peers[peerKey(payload.from)] ?: return
        // An answer only fits an offer that is still open.
        if (peer.connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        peer.connection.setRemoteDescription(
            sdpObserver("answer.remote", onSet = {
                if (!isCurrent(peer)) return@sdpObserver
                peer.remoteDescriptionSet = true
                addPendingCandidates(peer)
            }),
            SessionDescription(SessionDescription.Type.ANSWER, payload.sdp)
        )
    }

    fun onIceCandidate(payload: WebRtcIceCandidatePayload) {
        val peer = peers[peerKey(payload.from)] ?: return
        val candidate = IceCandidate(payload.sdpMid.orEmpty(), payload.sdpMLineIndex, payload.candidate)
        if (peer.remoteDescriptionSet) {
            peer.connection.addIceCandidate(candidate)
        } else {
            peer.pendingCandidates += candidate
        }
    }

    /**
     * A null name can't be matched to a peer and is ignored.
     */
    fun onPeerLeft(remoteUsername: String?) {
        val peer = peers[peerKey(remoteUsername ?: return)] ?: return
        diag("webrtc.peerLeft", mapOf("peer" to peer.username))
        closePeer(peer)
        if (peers.isEmpty() && localVideoTrack == null) stopAudioRouting()
        publishState()
    }

    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        localRenderers += renderer
        renderer.setMirror(frontCamera)
        localVideoTrack?.let { attach(it, renderer) }
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        if (!localRenderers.remove(renderer)) return
        localVideoTrack?.removeSink(renderer)
        releaseRendererIfUnused(renderer)
    }

    /**
     * A slot shows one remote user at a time; binding another user or renderer to the slot
     * replaces what it showed.
     */
    fun bindRemoteRenderer(remoteUsername: String, slotKey: String, renderer: SurfaceViewRenderer) {
        val remote = remoteUsername.trim()
        val previous = remoteSlots[slotKey]
        if (previous != null &&
            (previous.renderer !== renderer || !previous.username.equals(remote, ignoreCase = true))
        ) {
            peers[peerKey(previous.username)]?.remoteVideoTrack?.removeSink(previous.renderer)
            remoteSlots.remove(slotKey)
            releaseRendererIfUnused(previous.renderer)
        }
        remoteSlots[slotKey] = RemoteSlot(remote, renderer)
        renderer.setMirror(false)
        peers[peerKey(remote)]?.remoteVideoTrack?.let { attach(it, renderer) }
    }

    fun unbindRemoteRenderer(slotKey: String, renderer: SurfaceViewRenderer) {
        val slot = remoteSlots[slotKey] ?: return
        if (slot.renderer !== renderer) return
        remoteSlots.remove(slotKey)
        peers[peerKey(slot.username)]?.remoteVideoTrack?.removeSink(renderer)
        releaseRendererIfUnused(renderer)
    }

    /**
     * Hands every bound renderer its track again; the capture is restarted only when asked.
     */
    fun refreshRendererBindings(forceRestartLocalCapture: Boolean) {
        localVideoTrack?.let { track ->
            localRenderers.forEach { renderer ->
                track.removeSink(renderer)
                attach(track, renderer)
            }
        }
        remoteSlots.values.forEach { slot ->
            peers[peerKey(slot.username)]?.remoteVideoTrack?.let { track ->
                track.removeSink(slot.renderer)
                attach(track, slot.renderer)
            }
        }
        val currentCapturer = capturer
        if (forceRestartLocalCapture && currentCapturer != null) {
            try {
                currentCapturer.stopCapture()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            startCapture(currentCapturer)
        }
    }

    fun onOrientationChanged(isLandscape: Boolean) {
        if (landscape == isLandscape) return
        landscape = isLandscape
        capturer?.changeCaptureFormat(captureWidth(), captureHeight(), CAPTURE_FPS)
    }

    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                mainHandler.post {
                    frontCamera = isFrontCamera
                    localRenderers.forEach { it.setMirror(isFrontCamera) }
                }
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                diag("webrtc.camera.switchFailed", mapOf("error" to (errorDescription ?: "")))
            }
        })
    }

    fun setLocalAudioEnabled(enabled: Boolean) {
        localAudioEnabled = enabled
        localAudioTrack?.setEnabled(enabled)
    }

    /**
     * The speaker switch mutes every remote user at once; the per-user mutes stay as they are.
     */
    fun setSpeakerAudioEnabled(enabled: Boolean) {
        speakerEnabled = enabled
        peers.values.forEach(::applyRemoteAudio)
    }

    fun setRemoteAudioEnabled(remoteUsername: String, enabled: Boolean) {
        val remote = remoteUsername.trim()
        mutedRemoteUsernames.removeAll { it.equals(remote, ignoreCase = true) }
        if (!enabled) mutedRemoteUsernames += remote
        peers[peerKey(remote)]?.let(::applyRemoteAudio)
    }

    /**
     * Ends every peer connection but keeps local media running.
     */
    fun releaseCall() {
        peers.values.toList().forEach(::closePeer)
        if (localVideoTrack == null) stopAudioRouting()
        publishState()
    }

    /**
     * Ends the calls, stops local media and frees the engine. Renderer registrations stay, and
     * are set up again when a track comes; per-user mutes are forgotten.
     */
    fun release() {
        peers.values.toList().forEach(::closePeer)
        stopLocalMedia()
        initializedRenderers.forEach { it.release() }
        initializedRenderers.clear()
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
        stopAudioRouting()
        mutedRemoteUsernames.clear()
        publishState()
    }

    private fun ensureEglBase(): EglBase {
        return eglBase ?: EglBase.create().also { eglBase = it }
    }

    private fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        initializeWebRtc(appContext)
        val eglContext = ensureEglBase().eglBaseContext
        return PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    private fun createPeer(remote: String): Peer? {
        val observer = PeerObserver()
        val configuration = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder(STUN_SERVER).createIceServer())
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val connection = ensureFactory().createPeerConnection(configuration, observer) ?: run {
            diag("webrtc.peer.createFailed", mapOf("peer" to remote))
            return null
        }
        val peer = Peer(remote, connection)
        observer.peer = peer
        if (!observeOnly) {
            localAudioTrack?.let { connection.addTrack(it, listOf(localStreamId())) }
            localVideoTrack?.let { connection.addTrack(it, listOf(localStreamId())) }
        }
        peers[peerKey(remote)] = peer
        startAudioRouting()
        return peer
    }

    /**
     * Sinks are taken off before dispose(), which disposes the remote tracks.
     */
    private fun closePeer(peer: Peer) {
        if (peers[peerKey(peer.username)] === peer) peers.remove(peerKey(peer.username))
        peer.remoteVideoTrack?.let { track ->
            remoteSlots.values
                .filter { it.username.equals(peer.username, ignoreCase = true) }
                .forEach { track.removeSink(it.renderer) }
        }
        peer.remoteVideoTrack = null
        peer.remoteAudioTrack = null
        peer.connection.dispose()
    }

    private fun peerKey(username: String): String = username.trim().lowercase(Locale.ROOT)

    private fun isCurrent(peer: Peer): Boolean = peers[peerKey(peer.username)] === peer

    private fun addPendingCandidates(peer: Peer) {
        peer.pendingCandidates.forEach { peer.connection.addIceCandidate(it) }
        peer.pendingCandidates.clear()
    }

    private fun applyRemoteAudio(peer: Peer) {
        val muted = mutedRemoteUsernames.any { it.equals(peer.username, ignoreCase = true) }
        peer.remoteAudioTrack?.setEnabled(speakerEnabled && !muted)
    }

    private fun attach(track: VideoTrack, renderer: SurfaceViewRenderer) {
        if (initializedRenderers.add(renderer)) {
            renderer.init(ensureEglBase().eglBaseContext, null)
        }
        track.addSink(renderer)
    }

    private fun releaseRendererIfUnused(renderer: SurfaceViewRenderer) {
        if (renderer in localRenderers || remoteSlots.values.any { it.renderer === renderer }) return
        if (initializedRenderers.remove(renderer)) renderer.release()
    }

    private fun startCapture(videoCapturer: CameraVideoCapturer) {
        videoCapturer.startCapture(captureWidth(), captureHeight(), CAPTURE_FPS)
    }

    private fun stopLocalMedia() {
        localVideoTrack?.let { track -> localRenderers.forEach { track.removeSink(it) } }
        try {
            capturer?.stopCapture()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        capturer?.dispose()
        capturer = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
    }

    /**
     * Calls go to the loudspeaker in communication mode; the earlier settings come back when the
     * call ends.
     */
    @Suppress("DEPRECATION")
    private fun startAudioRouting() {
        if (savedAudioMode != null) return
        savedAudioMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true
    }

    @Suppress("DEPRECATION")
    private fun stopAudioRouting() {
        val mode = savedAudioMode ?: return
        audioManager.mode = mode
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        savedAudioMode = null
    }

    /**
     * Tiles: the local one while local media runs, then one per remote user that sends video.
     * The remote is the first connected user with video, else the first connected one, else the
     * first peer at all.
     */
    private fun publishState() {
        val callback = stateCallback ?: return
        val participants = buildList {
            if (localVideoTrack != null) {
                add(
                    VideoParticipantUi(
                        username = localUsername.orEmpty(),
                        isLocal = true,
                        connected = true,
                        hasVideoTrack = true
                    )
                )
            }
            peers.values.filter { it.remoteVideoTrack != null }.forEach { peer ->
                add(
                    VideoParticipantUi(
                        username = peer.username,
                        isLocal = false,
                        connected = peer.connected,
                        hasVideoTrack = true
                    )
                )
            }
        }
        val remote = peers.values.firstOrNull { it.connected && it.remoteVideoTrack != null }
            ?: peers.values.firstOrNull { it.connected }
            ?: peers.values.firstOrNull()
        callback(
            RoomVideoUiState(
                localUsername = localUsername.orEmpty(),
                errorMessage = null,
                localReady = localVideoTrack != null,
                remoteUsername = remote?.username,
                remoteConnected = remote?.connected == true,
                participants = participants,
                localMicEnabled = localAudioEnabled,
                speakerEnabled = speakerEnabled,
                mutedRemoteUsernames = mutedRemoteUsernames.toSet()
            )
        )
    }

    private fun descriptionPayload(peer: Peer, description: SessionDescription): WebRtcSessionDescriptionPayload {
        return WebRtcSessionDescriptionPayload(
            from = localUsername.orEmpty(),
            to = peer.username,
            type = description.type.canonicalForm(),
            sdp = description.description
        )
    }

    /**
     * Offers always ask to receive both kinds, so an observe-only session without tracks still
     * gets the other side's audio and video.
     */
    private fun offerConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
            mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
        }
    }

    private fun localStreamId(): String {
        val clean = localUsername.orEmpty().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_")
        return "sc-${clean.ifBlank { "local" }}"
    }

    private fun captureWidth(): Int = if (landscape) CAPTURE_LONG_SIDE else CAPTURE_SHORT_SIDE

    private fun captureHeight(): Int = if (landscape) CAPTURE_SHORT_SIDE else CAPTURE_LONG_SIDE

    /**
     * WebRTC calls back on its own threads; results are posted to the main thread, and failures
     * are only logged, leaving the offer retries of the view model to recover.
     */
    private fun sdpObserver(
        label: String,
        onCreated: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {}
    ): SdpObserver {
        return object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                mainHandler.post { onCreated(description) }
            }

            override fun onSetSuccess() {
                mainHandler.post { onSet() }
            }

            override fun onCreateFailure(error: String?) {
                diag("webrtc.sdp.createFailed", mapOf("step" to label, "error" to (error ?: "")))
            }

            override fun onSetFailure(error: String?) {
                diag("webrtc.sdp.setFailed", mapOf("step" to label, "error" to (error ?: "")))
            }
        }
    }

    /**
     * Events of a peer that was closed or replaced meanwhile are dropped.
     */
    private inner class PeerObserver : PeerConnection.Observer {
        var peer: Peer? = null

        private fun onMain(block: (Peer) -> Unit) {
            mainHandler.post {
                val current = peer ?: return@post
                if (isCurrent(current)) block(current)
            }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            onMain { peer ->
                iceCandidateCallback?.invoke(
                    peer.username,
                    WebRtcIceCandidatePayload(
                        from = localUsername.orEmpty(),
                        to = peer.username,
                        sdpMid = candidate.sdpMid,
                        sdpMLineIndex = candidate.sdpMLineIndex,
                        candidate = candidate.sdp
                    )
                )
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            onMain { peer ->
                diag("webrtc.connection", mapOf("peer" to peer.username, "state" to newState.name))
                peer.connected = newState == PeerConnection.PeerConnectionState.CONNECTED
                publishState()
            }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            val track = receiver.track()
            onMain { peer ->
                when (track) {
                    is VideoTrack -> {
                        peer.remoteVideoTrack = track
                        remoteSlots.values
                            .filter { it.username.equals(peer.username, ignoreCase = true) }
                            .forEach { attach(track, it.renderer) }
                    }
                    is AudioTrack -> {
                        peer.remoteAudioTrack = track
                        applyRemoteAudio(peer)
                    }
                }
                publishState()
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

        override fun onAddStream(stream: MediaStream) {}

        override fun onRemoveStream(stream: MediaStream) {}

        override fun onDataChannel(dataChannel: DataChannel) {}

        override fun onRenegotiationNeeded() {}
    }

    companion object {
        private const val STUN_SERVER = "stun:stun.l.google.com:19302"
        private const val CAPTURE_LONG_SIDE = 1280
        private const val CAPTURE_SHORT_SIDE = 720
        private const val CAPTURE_FPS = 30

        private var webRtcInitialized = false

        /**
         * The engine may be initialized once per process.
         */
        @Synchronized
        private fun initializeWebRtc(context: Context) {
            if (webRtcInitialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
            )
            webRtcInitialized = true
        }
    }
}
