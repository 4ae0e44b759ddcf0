/*
 * Hides the grid overlay on a single tap. The callback receives false only while the overlay is
 * shown; otherwise taps are ignored.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectGridOverlayTaps(
    showGridOverlay: Boolean,
    onShowGridOverlayChange: (Boolean) -> Unit
) {
    detectTapGestures(
        onTap = {
            if (showGridOverlay) {
                onShowGridOverlayChange(false)
            }
        }
    )
}
