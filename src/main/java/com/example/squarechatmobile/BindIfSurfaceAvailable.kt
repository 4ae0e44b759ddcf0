package com.example.squarechatmobile

import kotlin.jvm.internal.Ref

import org.webrtc.SurfaceViewRenderer

/**
 * Binds the renderer only while the shared flag says its surface exists; a retry that runs after
 * the surface went away does nothing. mediaOverlay is only stacking, which the caller applies.
 */
@Suppress("UNUSED_PARAMETER")
internal fun bindIfSurfaceAvailable(
    surfaceAvailable: Ref.BooleanRef,
    renderer: SurfaceViewRenderer,
    mediaOverlay: Boolean,
    bindRenderer: (SurfaceViewRenderer) -> Unit
) {
    if (surfaceAvailable.element) {
        bindRenderer(renderer)
    }
}
