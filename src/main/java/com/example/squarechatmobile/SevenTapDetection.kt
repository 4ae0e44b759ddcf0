/*
 * Counts taps inside a Compose pointer input scope and runs the current unlock callback on the
 * seventh quick tap in a row, with the caller holding the count and the last-tap time.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSevenTaps(
    lastTapAt: MutableState<Long>,
    tapCount: MutableState<Int>,
    latestOnUnlocked: State<() -> Unit>
) {
    detectTapGestures(onTap = {
        val now = System.currentTimeMillis()
        // A tap more than 1800 ms after the previous one restarts the count.
        tapCount.value = if ( lastTapAt.value > 0L && (now - lastTapAt.value) <= 1800L ) {
            tapCount.value + 1
        } else {
            1
        }
        lastTapAt.value = now
        if (tapCount.value >= 7) {
            // Clearing both states means a zero lastTapAt makes the next tap count as 1.
            tapCount.value = 0
            lastTapAt.value = 0L
            latestOnUnlocked.value.invoke()
        }
    })
}
