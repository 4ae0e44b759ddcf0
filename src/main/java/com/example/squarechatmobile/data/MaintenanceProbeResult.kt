/*
 * Outcome of a maintenance check: open, closed with a message, or failed with an error message.
 */
package com.example.squarechatmobile.data

sealed class MaintenanceProbeResult {
    data object Open : MaintenanceProbeResult()
    data class Closed(val message: String) : MaintenanceProbeResult()
    data class Error(val message: String) : MaintenanceProbeResult()
}
