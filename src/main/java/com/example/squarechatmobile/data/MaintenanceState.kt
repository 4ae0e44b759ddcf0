/*
 * Maintenance flag with when and by whom it was set, and last update.
 */
package com.example.squarechatmobile.data

data class MaintenanceState(
    val enabled: Boolean,
    val enabledAt: Long = 0L,
    val enabledBy: String = "",
    val updatedAt: Long = 0L
)
