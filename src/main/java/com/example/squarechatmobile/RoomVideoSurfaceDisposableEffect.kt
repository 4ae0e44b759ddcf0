/*
 * Runs when the renderer's Compose effect is disposed. It clears the shared surface-available
 * flag, logs a surface.dispose diagnostic, detaches the holder callback and then unbinds the
 * renderer. The flag object is the one RoomVideoSurfaceHolderCallback passes to
 * bindIfSurfaceAvailable, so its delayed retries see false afterwards.
 */
package com.example.squarechatmobile

import android.content.Context

import kotlin.jvm.internal.Ref

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

internal class RoomVideoSurfaceDisposableEffect(
    private val surfaceAvailable: Ref.BooleanRef,
    private val context: Context,
    private val surfaceKey: Any,
    private val renderer: SurfaceViewRenderer,
    private val mediaOverlay: Boolean,
    private val holderCallback: RoomVideoSurfaceHolderCallback,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        surfaceAvailable.element = false
        SquareChatVideoDiagnostics.log(
            context.applicationContext,
            "surface.dispose",
            mapOf(
                "key" to surfaceKey.toString(),
                "renderer" to System.identityHashCode(renderer),
                "mediaOverlay" to mediaOverlay
            )
        )
        // Errors from removeCallback are swallowed so that unbindRenderer below still runs.
        try {
            renderer.holder.removeCallback(holderCallback)
        } catch (_: Exception) {
        }
        unbindRenderer(renderer)
    }
}
