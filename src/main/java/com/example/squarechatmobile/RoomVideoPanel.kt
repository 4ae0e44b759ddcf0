/*
 * Shows the room's video: a row of tiles in portrait or landscape, or one participant in a
 * fullscreen dialog with the others in an optional grid overlay. All video data comes from
 * uiState.roomVideoState. Fullscreen target, grid visibility and the double-tap hint are local
 * Compose state; the hint's learned flag is read from shared preferences. Each VideoTile owns its
 * own SurfaceViewRenderer and hands it to the view model through bind and unbind calls keyed by a
 * slot key. When a tile leaves composition its renderer is released, and a tile that appears
 * elsewhere gets a new renderer.
 */
package com.example.squarechatmobile

import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.webrtc.SurfaceViewRenderer

/**
 * The room's video part: a tile for the local camera and one per remote user, the audio and
 * camera controls, double-tap fullscreen with its hint, and in fullscreen the grid overlay of the
 * other tiles. While it is shown the screen stays on, and a resume hands the renderers their
 * tracks again.
 */
@Composable
internal fun RoomVideoPanel(world: World, viewModel: RoomSessionViewModel, uiState: RoomSessionUiState) {
    val context = LocalContext.current
    // The panel must be hosted in a ComponentActivity context, because this cast throws for any
    // other context.
    val activity = context as ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val video = uiState.roomVideoState
    val uiPrefs = remember { context.getSharedPreferences("squarechat_ui_prefs", Context.MODE_PRIVATE) }
    // Read only once for this composition, so later writes to the preference are not seen here
    // until the panel is recreated.
    val fullscreenDoubleTapHintLearned = remember { mutableStateOf(uiPrefs.getBoolean("fullscreen_double_tap_hint_learned", false)) }
    // The hint starts hidden once learned. Both states and uiPrefs are handed to the tap handlers
    // below.
    val showFullscreenDoubleTapHint = remember { mutableStateOf(!fullscreenDoubleTapHintLearned.value) }
    // An empty string means no remote target. It is matched ignoring case against remote
    // usernames.
    val manualFullscreenTargetUsername = remember { mutableStateOf("") }
    // Takes priority over the remote target when fullscreenParticipant is chosen.
    val manualLocalFullscreen = remember { mutableStateOf(false) }
    val showGridOverlay = remember { mutableStateOf(false) }
    // All three start at 0, so the hint stays invisible until the effect below animates it.
    val hintAlpha = remember { Animatable(0f) }
    val firstRipple = remember { Animatable(0f) }
    val secondRipple = remember { Animatable(0f) }

    // Keyed on the activity, so the flag is added once per activity. The returned object's
    // disposal runs when the panel leaves composition.
    DisposableEffect(activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        RoomWindowFlagDisposable(activity)
    }
    // Registers the observer on every new lifecycle owner and hands both to the returned
    // disposable for removal.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshVideoBindings(forceRestartLocalCapture = true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RoomLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The view model only passes it on once camera and microphone are granted.
    LaunchedEffect(isLandscape, uiState.cameraMicGranted) {
        // Keying on cameraMicGranted as well as orientation repeats this call once permission
        // arrives, even if the device was never rotated.
        viewModel.onVideoOrientationChanged(isLandscape)
    }

    val local = video.participants.firstOrNull { it.isLocal }
    val remotes = video.participants.filter { !it.isLocal }
    // The local choice can be null when there is no local tile. A remote target counts only while
    // live. Example: target "ann" with Ann connected but no track gives null, so the tile row
    // returns. The target is not cleared, so fullscreen reopens when Ann's track arrives.
    val fullscreenParticipant = if (manualLocalFullscreen.value) {
        local
    } else {
        remotes.firstOrNull {
            it.username.equals(manualFullscreenTargetUsername.value, ignoreCase = true) && videoParticipantHasLiveVideo(it)
        }
    }
    // Portrait only, and only while some tile is live. The local tile is always connected, so a
    // local video track alone is enough.
    val hintVisible = showFullscreenDoubleTapHint.value && !isLandscape && video.participants.any(::videoParticipantHasLiveVideo)
    // Restarts whenever hintVisible changes. Going false cancels a running effect, but the
    // Animatables keep the values they had reached.
    LaunchedEffect(hintVisible) {
        if (hintVisible) {
            fadeInHint(hintAlpha)
            fadeInFirstRipple(firstRipple)
            fadeInSecondRipple(secondRipple)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        video.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (uiState.joinedRoom) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Mic and camera controls need running local media. The speaker toggle shows
                // whenever the room is joined.
                if (video.localReady) {
                    TextButton(onClick = { viewModel.toggleLocalMicMuted() }) {
                        // The label names the action, which is the opposite of the current state.
                        Text(if (video.localMicMuted) tr(world, "Microfoon aan", "Unmute mic") else tr(world, "Microfoon uit", "Mute mic"))
                    }
                    TextButton(onClick = { viewModel.switchCamera() }) { Text(tr(world, "Wissel camera", "Switch camera")) }
                }
                TextButton(onClick = { viewModel.toggleSpeakerMuted() }) {
                    Text(if (video.speakerMuted) tr(world, "Geluid aan", "Sound on") else tr(world, "Geluid uit", "Sound off"))
                }
            }
        }
        if (hintVisible) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.alpha(hintAlpha.value)
            ) {
                Box(Modifier.size(10.dp).alpha(firstRipple.value).background(MaterialTheme.colorScheme.primary, CircleShape))
                Box(Modifier.size(10.dp).alpha(secondRipple.value).background(MaterialTheme.colorScheme.primary, CircleShape))
                Text(tr(world, "Dubbeltik op een video voor volledig scherm.", "Double-tap a video for fullscreen."))
            }
        }
        // While a participant is fullscreen the row leaves composition, so every tile in it
        // disposes and releases its renderer.
        if (fullscreenParticipant == null && video.participants.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
                local?.let { participant ->
                    key("tile:local") {
                        VideoTile(
                            world, viewModel, participant, "tile:local", false, false,
                            Modifier.size(120.dp, 160.dp).pointerInput(isLandscape, video.localReady) {
                                detectLocalFullscreenTaps(
                                    isLandscape, video.localReady, uiPrefs, showFullscreenDoubleTapHint,
                                    fullscreenDoubleTapHintLearned, manualLocalFullscreen
                                )
                            }
                        )
                    }
                }
                remotes.forEach { participant ->
                    val slotKey = "tile:${participant.username.lowercase(Locale.ROOT)}"
                    key(slotKey) {
                        VideoTile(
                            world, viewModel, participant, slotKey, false, video.isRemoteMutedLocally(participant.username),
                            Modifier.size(120.dp, 160.dp).pointerInput(isLandscape, participant) {
                                detectMainFullscreenTaps(
                                    isLandscape, participant, uiPrefs, showFullscreenDoubleTapHint,
                                    fullscreenDoubleTapHintLearned, manualFullscreenTargetUsername
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // The main tile is left out of the others by value equality. The mute lambda treats the local
    // tile as never muted.
    fullscreenParticipant?.let { main ->
        FullscreenVideo(
            world, viewModel, main, video.participants.filter { it != main },
            { !it.isLocal && video.isRemoteMutedLocally(it.username) }, showGridOverlay
        ) {
            // Clearing all three states means the next fullscreen starts with the grid hidden and
            // no stale target.
            manualLocalFullscreen.value = false
            manualFullscreenTargetUsername.value = ""
            showGridOverlay.value = false
        }
    }
}

/**
 * One participant filling the screen; the others are shown over it in the grid overlay, which a
 * tap hides and the grid button shows again.
 */
@Composable
private fun FullscreenVideo(
    world: World,
    viewModel: RoomSessionViewModel,
    main: VideoParticipantUi,
    others: List<VideoParticipantUi>,
    muted: (VideoParticipantUi) -> Boolean,
    showGridOverlay: MutableState<Boolean>,
    onClose: () -> Unit
) {
    // Without this the platform's default dialog width would keep the video from spanning the
    // screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The tile's effect captures its participant only once, so changing main must change
            // the key to get a new renderer bound to the new participant.
            key(main.username, main.isLocal) {
                VideoTile(world, viewModel, main, "main", false, muted(main), Modifier.fillMaxSize())
            }
            if (showGridOverlay.value && others.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.align(Alignment.TopEnd).pointerInput(showGridOverlay.value) {
                        detectGridOverlayTaps(showGridOverlay.value) { showGridOverlay.value = it }
                    }
                ) {
                    others.forEach { participant ->
                        val slotKey = if (participant.isLocal) "grid:local" else "grid:${participant.username.lowercase(Locale.ROOT)}"
                        key(slotKey) {
                            VideoTile(world, viewModel, participant, slotKey, true, muted(participant), Modifier.size(96.dp, 128.dp))
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.align(Alignment.BottomCenter)) {
                // Shown only while the grid is hidden and there is someone to put in it.
                if (others.isNotEmpty() && !showGridOverlay.value) {
                    Button(onClick = { showGridOverlay.value = true }) { Text(tr(world, "Raster tonen", "Show grid")) }
                }
                Button(onClick = onClose) { Text(tr(world, "Volledig scherm sluiten", "Exit fullscreen")) }
            }
        }
    }
}

/**
 * A renderer for one participant: bound to its track while its surface exists, released when the
 * tile leaves. A remote tile has its own mute switch; mediaOverlay stacks it over another video.
 */
@Composable
private fun VideoTile(
    world: World,
    viewModel: RoomSessionViewModel,
    participant: VideoParticipantUi,
    slotKey: String,
    mediaOverlay: Boolean,
    muted: Boolean,
    modifier: Modifier
) {
    val context = LocalContext.current
    // One renderer per tile instance. It lives until this tile leaves composition.
    val renderer = remember { SurfaceViewRenderer(context) }
    // Keyed on the renderer alone, so participant and slotKey are fixed at first composition.
    // Callers change the key when either one changes.
    DisposableEffect(renderer) {
        // A local renderer binds without a slot. A remote renderer binds by username and slot key,
        // so each slot gets its own renderer even for the same user.
        val bindRenderer: (SurfaceViewRenderer) -> Unit = if (participant.isLocal) {
            { viewModel.bindLocalRenderer(it) }
        } else {
            { viewModel.bindRemoteRenderer(participant.username, slotKey, it) }
        }
        val unbindRenderer: (SurfaceViewRenderer) -> Unit = if (participant.isLocal) {
            { viewModel.unbindLocalRenderer(it) }
        } else {
            { viewModel.unbindRemoteRenderer(slotKey, it) }
        }
        // Starts false. The same ref goes to the holder callback and to the disposal, so both
        // share one surface flag.
        val surfaceAvailable = Ref.BooleanRef()
        val holderCallback = RoomVideoSurfaceHolderCallback(
            surfaceAvailable, context, slotKey, renderer, mediaOverlay, bindRenderer, unbindRenderer
        )
        // Registered before the disposal object is built, so surface events from now on reach the
        // callback.
        renderer.holder.addCallback(holderCallback)
        // The disposal receives the same callback and unbind function, so it can detach exactly
        // what was attached here.
        RoomVideoSurfaceDisposableEffect(surfaceAvailable, context, slotKey, renderer, mediaOverlay, holderCallback, unbindRenderer)
    }
    // A remote that is connected but has no video track yet still shows as connecting.
    val label = when {
        participant.isLocal -> tr(world, "${participant.username} (jij)", "${participant.username} (you)")
        videoParticipantHasLiveVideo(participant) -> "${participant.username} (live)"
        else -> tr(world, "${participant.username} (verbinden...)", "${participant.username} (connecting...)")
    }
    Box(modifier) {
        // The factory returns the remembered renderer, so recomposition reuses the same view.
        AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize())
        Column(modifier = Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))) {
            Text(label)
            if (!participant.isLocal) {
                // The muted flag comes from the caller. This button only asks the view model to
                // toggle it.
                TextButton(onClick = { viewModel.toggleRemoteAudioMuted(participant.username) }) {
                    Text(if (muted) tr(world, "Dempen opheffen", "Unmute") else tr(world, "Dempen", "Mute"))
                }
            }
        }
    }
}
