package com.example.squarechatmobile

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/**
 * The first fullscreen double tap teaches the gesture: the flag is stored under
 * "fullscreen_double_tap_hint_learned" and the hint is hidden.
 */
internal fun markFullscreenDoubleTapHintLearned(
    uiPrefs: SharedPreferences,
    showFullscreenDoubleTapHint: MutableState<Boolean>,
    fullscreenDoubleTapHintLearned: MutableState<Boolean>
) {
    if (!fullscreenDoubleTapHintLearned.value) {
        uiPrefs.edit().putBoolean("fullscreen_double_tap_hint_learned", true).apply()
        fullscreenDoubleTapHintLearned.value = true
    }
    showFullscreenDoubleTapHint.value = false
}
