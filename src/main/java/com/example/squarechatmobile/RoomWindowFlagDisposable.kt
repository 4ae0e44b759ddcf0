/*
 * Clears the keep-screen-on window flag on dispose, so the display can time out again after the
 * effect ends.
 */
package com.example.squarechatmobile

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class RoomWindowFlagDisposable(
    private val activity: ComponentActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
