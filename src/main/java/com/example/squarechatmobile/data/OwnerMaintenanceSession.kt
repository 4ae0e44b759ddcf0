/*
 * Username and token that a successful OwnerLoginResult carries.
 */
package com.example.squarechatmobile.data

data class OwnerMaintenanceSession(
    val username: String,
    val token: String
)
