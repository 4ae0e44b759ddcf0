/*
 * Holds the flag true for 2.6 seconds; if cancelled during the delay, it stays true.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun blinkLonelyNotice(shouldBlinkLonelyNotice: MutableState<Boolean>) {
    shouldBlinkLonelyNotice.value = true
    delay(2_600L)
    shouldBlinkLonelyNotice.value = false
}
