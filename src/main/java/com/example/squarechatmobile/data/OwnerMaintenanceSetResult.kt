/*
 * Either the resulting maintenance state with a count of disconnected sockets, or an error
 * message.
 */
package com.example.squarechatmobile.data

sealed class OwnerMaintenanceSetResult {
    data class Success(
        val state: MaintenanceState,
        val disconnectedSockets: Int
    ) : OwnerMaintenanceSetResult()
    data class Error(val message: String) : OwnerMaintenanceSetResult()
}
