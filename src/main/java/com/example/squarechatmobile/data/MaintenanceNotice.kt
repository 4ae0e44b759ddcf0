/*
 * Pairs a maintenance on/off flag with its message text.
 */
package com.example.squarechatmobile.data

data class MaintenanceNotice(val enabled: Boolean, val message: String)
