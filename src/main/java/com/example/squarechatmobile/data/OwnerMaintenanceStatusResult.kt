/*
 * Either a maintenance state on success, or an error message.
 */
package com.example.squarechatmobile.data

sealed class OwnerMaintenanceStatusResult {
    data class Success(val state: MaintenanceState) : OwnerMaintenanceStatusResult()
    data class Error(val message: String) : OwnerMaintenanceStatusResult()
}
