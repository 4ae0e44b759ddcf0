/*
 * Keeps a WebRTC SurfaceViewRenderer bound while its surface exists. Surface creation and size
 * changes set the shared availability flag and bind, and destruction clears it and unbinds.
 * VideoRendererDisposable clears the same Ref.BooleanRef, so both share one surface state.
 */
package com.example.squarechatmobile

import android.view.SurfaceHolder
import kotlin.jvm.internal.Ref
import org.webrtc.SurfaceViewRenderer

class VideoRendererHolderCallback internal constructor(
    private val surfaceAvailable: Ref.BooleanRef,
    private val renderer: SurfaceViewRenderer,
    private val bindRenderer: (SurfaceViewRenderer) -> Unit,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit
) : SurfaceHolder.Callback {
    private fun bindIfSurfaceAvailable() {
        if (surfaceAvailable.element) {
            bindRenderer(renderer)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceAvailable.element = true
        bindIfSurfaceAvailable()

        // Posted to the view's queue, so layout and redraw run after the bind and pick up the new
        // surface.
        renderer.post {
            renderer.requestLayout()
            renderer.invalidate()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceAvailable.element = true
        bindIfSurfaceAvailable()

        renderer.post {
            renderer.requestLayout()
            renderer.invalidate()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceAvailable.element = false
        // An unbind exception is swallowed so it does not escape the surface callback.
        try {
            unbindRenderer(renderer)
        } catch (_: Exception) {
        }
    }
}
