/*
 * Applies each maintenance notice from a flow to shared Compose state. It stores the enabled flag
 * and message, clears any earlier check error and clears the active room. Only a notice with
 * maintenance turned off also navigates to Home.
 */
package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.MaintenanceNotice

import kotlinx.coroutines.flow.FlowCollector

internal class AppRootMaintenanceCollector(
    private val maintenanceMode: MutableState<Boolean>,
    private val maintenanceMessage: MutableState<String>,
    private val maintenanceCheckError: MutableState<String?>,
    private val context: Context,
    private val activeRoomId: MutableState<String?>,
    private val activeRoomNameNl: MutableState<String>,
    private val activeRoomNameEn: MutableState<String>,
    private val screenRoute: MutableState<String>
) : FlowCollector<MaintenanceNotice> {
    override suspend fun emit(notice: MaintenanceNotice) {
        maintenanceMode.value = notice.enabled
        maintenanceMessage.value = notice.message
        maintenanceCheckError.value = null
        // The active room is cleared on every notice, whether maintenance is switching on or off.
        clearActiveRoom(context, activeRoomId, activeRoomNameNl, activeRoomNameEn)
        // With maintenance enabled, nothing navigates here and screenRoute keeps its current
        // value.
        if (!notice.enabled) {
            navigate(context, screenRoute, Screen.Home)
        }
    }
}
