/*
 * Either a successful login carrying a session, or an error message.
 */
package com.example.squarechatmobile.data

sealed class OwnerLoginResult {
    data class Success(val session: OwnerMaintenanceSession) : OwnerLoginResult()
    data class Error(val message: String) : OwnerLoginResult()
}
