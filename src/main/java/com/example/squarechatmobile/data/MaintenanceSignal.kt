/*
 * Broadcasts maintenance open and closed notices to any collectors through one shared flow for the
 * whole process. reportIfMaintenanceResponse checks an HTTP response, and on a 503 that looks like
 * maintenance it picks a message and calls reportClosed. reportOpen emits an open notice with
 * empty text. Closed-notice messages have their whitespace collapsed and are replaced by a fixed
 * fallback when blank.
 */
package com.example.squarechatmobile.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

object MaintenanceSignal {
    private const val FALLBACK_MESSAGE = "SquareChat is tijdelijk gesloten voor onderhoud."

    /**
     * There is no replay, so notices emitted while nobody collects are not kept, and tryEmit drops
     * a notice only when slow collectors leave all 16 extra slots full.
     */
    private val mutableEvents = MutableSharedFlow<MaintenanceNotice>(
        extraBufferCapacity = 16
    )

    val events: SharedFlow<MaintenanceNotice> = mutableEvents.asSharedFlow()

    fun reportClosed(message: String?) {
        mutableEvents.tryEmit(
            MaintenanceNotice(
                true,
                cleanMaintenanceMessage(message)
            )
        )
    }

    fun reportOpen() {
        mutableEvents.tryEmit(
            MaintenanceNotice(
                false,
                ""
            )
        )
    }

    fun isMaintenanceMessage(message: String?): Boolean {
        // Lowercasing makes the match case-insensitive, so "Onderhoud" also counts; the JSON code
        // check only matches compact JSON with no spaces around the colon.
        val value = (message ?: "").lowercase()
        return value.contains("maintenance") ||
            value.contains("onderhoud") ||
            value.contains("tijdelijk gesloten") ||
            value.contains("temporarily closed") ||
            value.contains("\"code\":\"maintenance\"")
    }

    fun reportIfMaintenanceResponse(code: Int, body: String?): Boolean {
        if (code != 503) return false
        val text = (body ?: "").trim()
        // A body that is not JSON leaves json null, so only the text check decides.
        val json = runCatching { JSONObject(text) }.getOrNull()
        val isMaintenance = json?.optBoolean("maintenance", false) == true || isMaintenanceMessage(text)
        if (!isMaintenance) return false

        // First non-blank message from the JSON body, falling back to the raw text
        val message = listOfNotNull(
            json?.optString("message"),
            json?.optString("error"),
            text.takeIf { isMaintenanceMessage(it) }
        ).firstOrNull { it.isNotBlank() }

        reportClosed(message)
        return true
    }

    /**
     * For example, "  Back\n soon " becomes "Back soon".
     */
    fun cleanMaintenanceMessage(message: String?): String {
        val cleaned = message.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()

        return cleaned.ifBlank {
            FALLBACK_MESSAGE
        }
    }
}
