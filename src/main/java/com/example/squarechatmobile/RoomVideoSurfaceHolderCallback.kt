/*
 * Keeps a WebRTC SurfaceViewRenderer bound across SurfaceHolder events. Created and changed events
 * set the shared flag, log, bind at once, reapply z-order and layout on the view's queue, and
 * retry the bind after 180 ms. Destroyed clears the flag and unbinds.
 */
package com.example.squarechatmobile

import android.content.Context
import android.view.SurfaceHolder

import kotlin.jvm.internal.Ref

import org.webrtc.SurfaceViewRenderer

class RoomVideoSurfaceHolderCallback(
    private val surfaceAvailable: Ref.BooleanRef,
    private val context: Context,
    private val surfaceKey: Any,
    private val renderer: SurfaceViewRenderer,
    private val mediaOverlay: Boolean,
    private val bindRenderer: (SurfaceViewRenderer) -> Unit,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The flag is set before any bind attempt, because bindIfSurfaceAvailable is handed this
        // flag.
        surfaceAvailable.element = true
        val surface = renderer.holder.surface
        SquareChatVideoDiagnostics.log(
            context.applicationContext,
            "surface.created",
            mapOf(
                "key" to surfaceKey.toString(),
                "renderer" to System.identityHashCode(renderer),
                "mediaOverlay" to mediaOverlay,
                "valid" to (surface?.isValid == true)
            )
        )
        bindIfSurfaceAvailable(surfaceAvailable, renderer, mediaOverlay, bindRenderer)
        // The z-order change is posted rather than made inline, and requestLayout and invalidate
        // follow it so the view is measured and redrawn.
        renderer.post {
            renderer.setZOrderMediaOverlay(mediaOverlay)
            renderer.requestLayout()
            renderer.invalidate()
        }
        // Try binding again once the surface has had time to settle.
        renderer.postDelayed({
            // surfaceDestroyed or dispose may clear the flag within those 180 ms, so the retry
            // passes the flag again instead of assuming the surface exists.
            bindIfSurfaceAvailable(surfaceAvailable, renderer, mediaOverlay, bindRenderer)
        }, 180)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        // Mirrors surfaceCreated and also logs the new size, so each change queues another layout
        // pass and retry.
        surfaceAvailable.element = true
        val surface = renderer.holder.surface
        SquareChatVideoDiagnostics.log(
            context.applicationContext,
            "surface.changed",
            mapOf(
                "key" to surfaceKey.toString(),
                "renderer" to System.identityHashCode(renderer),
                "width" to width,
                "height" to height,
                "mediaOverlay" to mediaOverlay,
                "valid" to (surface?.isValid == true)
            )
        )
        bindIfSurfaceAvailable(surfaceAvailable, renderer, mediaOverlay, bindRenderer)
        renderer.post {
            renderer.setZOrderMediaOverlay(mediaOverlay)
            renderer.requestLayout()
            renderer.invalidate()
        }
        // Try binding again once the surface has had time to settle.
        renderer.postDelayed({
            bindIfSurfaceAvailable(surfaceAvailable, renderer, mediaOverlay, bindRenderer)
        }, 180)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The flag is cleared before unbinding so that pending delayed retries find no surface.
        surfaceAvailable.element = false
        SquareChatVideoDiagnostics.log(
            context.applicationContext,
            "surface.destroyed",
            mapOf(
                "key" to surfaceKey.toString(),
                "renderer" to System.identityHashCode(renderer),
                "mediaOverlay" to mediaOverlay
            )
        )
        // Unbind errors are swallowed so they cannot escape the holder callback.
        try {
            unbindRenderer(renderer)
        } catch (_: Exception) {
        }
    }
}
