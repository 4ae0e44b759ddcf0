/*
 * Tears down a WebRTC surface renderer when a Compose disposable effect ends: it marks the surface
 * unavailable, detaches the holder callback, then unbinds the renderer.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import org.webrtc.SurfaceViewRenderer

class VideoRendererDisposable(
    private val surfaceAvailable: Ref.BooleanRef,
    private val renderer: SurfaceViewRenderer,
    private val holderCallback: VideoRendererHolderCallback,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        surfaceAvailable.element = false
        // A failed removal is ignored so unbinding still runs.
        try {
            renderer.holder.removeCallback(holderCallback)
        } catch (_: Exception) {
        }
        unbindRenderer(renderer)
    }
}
