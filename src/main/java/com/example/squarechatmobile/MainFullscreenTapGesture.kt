/*
 * Double-tap handler for the main participant's tile. It acts in portrait, and only when
 * videoParticipantHasLiveVideo returns true for that participant. It calls
 * markFullscreenDoubleTapHintLearned and then records that participant's username as the manual
 * fullscreen target.
 */
package com.example.squarechatmobile

import android.content.SharedPreferences

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMainFullscreenTaps(
    isLandscape: Boolean,
    mainParticipant: VideoParticipantUi,
    uiPrefs: SharedPreferences,
    showFullscreenDoubleTapHint: MutableState<Boolean>,
    fullscreenDoubleTapHintLearned: MutableState<Boolean>,
    manualFullscreenTargetUsername: MutableState<String>
) {
    detectTapGestures(
        onDoubleTap = {
            if (!isLandscape && videoParticipantHasLiveVideo(mainParticipant)) {
                markFullscreenDoubleTapHintLearned(uiPrefs, showFullscreenDoubleTapHint, fullscreenDoubleTapHintLearned)
                // The target is stored by username rather than by tile, and a repeated double-tap
                // writes the same value again.
                manualFullscreenTargetUsername.value = mainParticipant.username
            }
        }
    )
}
