/*
 * Runs a maintenance status check by handing every shared state holder to refreshMaintenanceState.
 */
package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.MaintenanceRepository

internal suspend fun runMaintenanceCheck(repository: MaintenanceRepository, checkInProgress: MutableState<Boolean>, maintenanceMode: MutableState<Boolean>, maintenanceMessage: MutableState<String>, maintenanceCheckError: MutableState<String?>, context: Context, activeRoomId: MutableState<String?>, activeRoomNameNl: MutableState<String>, activeRoomNameEn: MutableState<String>, screenRoute: MutableState<String>) {
  // The trailing true is the only value this wrapper fixes; every other argument is passed through
  // unchanged.
  refreshMaintenanceState(repository, checkInProgress, maintenanceMode, maintenanceMessage, maintenanceCheckError, context, activeRoomId, activeRoomNameNl, activeRoomNameEn, screenRoute, true)
}
