package com.example.squarechatmobile

import android.content.Context
import android.util.Log

/**
 * Video and lifecycle diagnostics: one logcat line per event, nothing stored or sent.
 */
object SquareChatVideoDiagnostics {
    private const val TAG = "SC_VIDEO"

    @Suppress("UNUSED_PARAMETER")
    fun log(context: Context, event: String, data: Map<String, Any>) {
        Log.d(TAG, "$event ${data.entries.joinToString(" ") { "${it.key}=${it.value}" }}".trim())
    }
}
