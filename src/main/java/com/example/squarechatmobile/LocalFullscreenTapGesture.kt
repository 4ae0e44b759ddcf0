/*
 * Double-tap handler for the local video view. In portrait, and only once localReady is true, it
 * passes the prefs and both hint states to markFullscreenDoubleTapHintLearned, then switches on
 * manual local fullscreen.
 */
package com.example.squarechatmobile

import android.content.SharedPreferences

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectLocalFullscreenTaps(
    isLandscape: Boolean,
    localReady: Boolean,
    uiPrefs: SharedPreferences,
    showFullscreenDoubleTapHint: MutableState<Boolean>,
    fullscreenDoubleTapHintLearned: MutableState<Boolean>,
    manualLocalFullscreen: MutableState<Boolean>
) {
    detectTapGestures(
        onDoubleTap = {
            if (!isLandscape && localReady) {
                markFullscreenDoubleTapHintLearned(uiPrefs, showFullscreenDoubleTapHint, fullscreenDoubleTapHintLearned)
                // This handler only ever sets the flag to true and never clears it.
                manualLocalFullscreen.value = true
            }
        }
    )
}
