/*
 * Sends the desired maintenance setting through the repository and writes the outcome into the
 * caller's Compose states. On success it stores the returned state, clears the confirmation text,
 * sets a non-error status and notifies the callback. On error it shows the returned message as an
 * error. Both branches reset working to false.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.MutableState
import com.example.squarechatmobile.data.MaintenanceRepository
import com.example.squarechatmobile.data.MaintenanceState
import com.example.squarechatmobile.data.OwnerMaintenanceSession
import com.example.squarechatmobile.data.OwnerMaintenanceSetResult

internal suspend fun setOwnerMaintenance(
    repository: MaintenanceRepository,
    session: OwnerMaintenanceSession,
    desiredEnabled: Boolean,
    expected: String,
    world: World,
    onMaintenanceStateChanged: (MaintenanceState) -> Unit,
    maintenanceState: MutableState<MaintenanceState?>,
    confirmation: MutableState<String>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    working: MutableState<Boolean>
) {
    when (val result = repository.setMaintenance(session, desiredEnabled, expected)) {
        is OwnerMaintenanceSetResult.Success -> {
            maintenanceState.value = result.state
            confirmation.value = ""
            // The status text follows the returned state's enabled flag, not desiredEnabled.
            statusMessage.value = if (result.state.enabled) {
                world.tr("SquareChat is gesloten.", "SquareChat is closed.")
            } else {
                world.tr("SquareChat is weer geopend.", "SquareChat is open again.")
            }
            statusIsError.value = false
            working.value = false
            // The callback runs only after the local states have been updated.
            onMaintenanceStateChanged(result.state)
        }
        is OwnerMaintenanceSetResult.Error -> {
            // On error, maintenanceState and confirmation are left unchanged.
            statusMessage.value = result.message
            statusIsError.value = true
            working.value = false
        }
    }
}
