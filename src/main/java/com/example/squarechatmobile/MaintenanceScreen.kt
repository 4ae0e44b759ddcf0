/*
 * Renders the maintenance message with a retry button and keeps an owner panel hidden until the
 * tap detector on the title flips ownerPanelOpen. The panel steps through states held in
 * remembered values. With no owner session it shows a login form; with a session and a state it
 * shows the current status, a typed confirmation and a toggle that hands the change to
 * setOwnerMaintenance. A shared working flag disables both actions while a request runs, and one
 * status line shows the last message, coloured as an error when flagged. The check itself is run
 * by the caller; this screen only reports taps through onCheckAgain and shows checkInProgress and
 * checkError.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.squarechatmobile.data.MaintenanceRepository
import com.example.squarechatmobile.data.MaintenanceSignal
import com.example.squarechatmobile.data.MaintenanceState
import com.example.squarechatmobile.data.OwnerLoginResult
import com.example.squarechatmobile.data.OwnerMaintenanceSession
import com.example.squarechatmobile.data.OwnerMaintenanceStatusResult
import kotlinx.coroutines.launch

/**
 * Shown while maintenance is on: the server's message (and a failed check's error) with a
 * "check again" button. Seven quick taps on the title open the owner panel, which logs in, shows
 * the server's state and closes or opens SquareChat with the typed confirmation; opening it again
 * sends the app Home through MaintenanceSignal.
 */
@Composable
internal fun MaintenanceScreen(
    world: World,
    message: String,
    checkError: String?,
    checkInProgress: Boolean,
    repository: MaintenanceRepository,
    onCheckAgain: () -> Unit
) {
    // Login and toggle requests launched on this scope stop if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Tap time and count live in states, so the detector started once by pointerInput(Unit) keeps
    // its progress across recompositions.
    val lastTapAt = remember { mutableStateOf(0L) }
    val tapCount = remember { mutableStateOf(0) }
    val ownerPanelOpen = remember { mutableStateOf(false) }
    // The detector's pointerInput block is never restarted, so it reaches this panel-opening
    // lambda through the updated-state holder.
    val latestOnUnlocked = rememberUpdatedState { ownerPanelOpen.value = true }
    val ownerUsername = remember { mutableStateOf("") }
    val ownerPassword = remember { mutableStateOf("") }
    // Null until an owner login succeeds; a non-null value switches the panel from the login form
    // to the state view.
    val ownerSession = remember { mutableStateOf<OwnerMaintenanceSession?>(null) }
    // Null until the status fetch succeeds; with a session but no state the panel shows only the
    // status line.
    val maintenanceState = remember { mutableStateOf<MaintenanceState?>(null) }
    val confirmation = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val statusIsError = remember { mutableStateOf(false) }
    // Shared by login and toggle: set before a request is launched and cleared when it ends,
    // disabling both buttons in between.
    val working = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            tr(world, "Onderhoud", "Maintenance"),
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.pointerInput(Unit) { detectSevenTaps(lastTapAt, tapCount, latestOnUnlocked) }
        )
        Text(message)
        // Shown only when the caller passes a non-null error.
        checkError?.let { error ->
            Text(tr(world, "Controle mislukt: $error", "Check failed: $error"), color = MaterialTheme.colorScheme.error)
        }
        // Disabled while the caller reports a check in progress, so a second check cannot be
        // started from here.
        Button(onClick = onCheckAgain, enabled = !checkInProgress) {
            Text(tr(world, "Opnieuw controleren", "Check again"))
        }

        if (ownerPanelOpen.value) {
            Text(tr(world, "Owner-paneel", "Owner panel"), style = MaterialTheme.typography.titleMedium)
            val session = ownerSession.value
            val state = maintenanceState.value
            if (session == null) {
                OutlinedTextField(
                    value = ownerUsername.value,
                    onValueChange = { ownerUsername.value = it },
                    label = { Text(tr(world, "Gebruikersnaam", "Username")) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = ownerPassword.value,
                    onValueChange = { ownerPassword.value = it },
                    label = { Text(tr(world, "Wachtwoord", "Password")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                Button(
                    enabled = !working.value,
                    onClick = {
                        working.value = true
                        scope.launch {
                            // The credentials are sent exactly as typed, without trimming.
                            when (val login = repository.ownerLogin(ownerUsername.value, ownerPassword.value)) {
                                is OwnerLoginResult.Success -> {
                                    ownerSession.value = login.session
                                    statusMessage.value = ""
                                    // The state is fetched right after login with the new session;
                                    // a failure leaves the session set but the state null.
                                    when (val status = repository.ownerStatus(login.session)) {
                                        is OwnerMaintenanceStatusResult.Success -> maintenanceState.value = status.state
                                        is OwnerMaintenanceStatusResult.Error -> {
                                            statusMessage.value = status.message
                                            statusIsError.value = true
                                        }
                                    }
                                }
                                is OwnerLoginResult.Error -> {
                                    statusMessage.value = login.message
                                    statusIsError.value = true
                                }
                            }
                            // Reached after every branch, so a failed login re-enables the button.
                            working.value = false
                        }
                    }
                ) {
                    Text(tr(world, "Inloggen als owner", "Log in as owner"))
                }
            } else if (state != null) {
                // enabled true means SquareChat is closed, and enabledBy is shown as the one who
                // closed it.
                Text(
                    if (state.enabled) {
                        tr(world, "Status: gesloten (door ${state.enabledBy})", "Status: closed (by ${state.enabledBy})")
                    } else {
                        tr(world, "Status: open", "Status: open")
                    }
                )
                // The toggle always aims at the opposite state: enabled false gives desiredEnabled
                // true, expected "CLOSE" and a "Close SquareChat" button.
                val desiredEnabled = !state.enabled
                val expected = if (desiredEnabled) "CLOSE" else "OPEN"
                Text(tr(world, "Typ $expected om te bevestigen.", "Type $expected to confirm."))
                OutlinedTextField(
                    value = confirmation.value,
                    onValueChange = { confirmation.value = it },
                    label = { Text(tr(world, "Bevestiging", "Confirmation")) },
                    singleLine = true
                )
                // Enabled only when the trimmed confirmation matches expected exactly, case
                // included: " CLOSE " passes, "close" does not.
                Button(
                    enabled = !working.value && confirmation.value.trim() == expected,
                    onClick = {
                        working.value = true
                        scope.launch {
                            // setOwnerMaintenance receives every state it may update, working
                            // included. The callback reports open only for a changed state with
                            // enabled false, so closing SquareChat reports nothing to
                            // MaintenanceSignal.
                            setOwnerMaintenance(
                                repository, session, desiredEnabled, expected, world,
                                onMaintenanceStateChanged = { changed -> if (!changed.enabled) MaintenanceSignal.reportOpen() },
                                maintenanceState = maintenanceState,
                                confirmation = confirmation,
                                statusMessage = statusMessage,
                                statusIsError = statusIsError,
                                working = working
                            )
                        }
                    }
                ) {
                    Text(
                        if (desiredEnabled) tr(world, "SquareChat sluiten", "Close SquareChat")
                        else tr(world, "SquareChat openen", "Open SquareChat")
                    )
                }
            }
            // Shared by login and toggle; it takes the error colour only when statusIsError is
            // set.
            if (statusMessage.value.isNotBlank()) {
                Text(
                    statusMessage.value,
                    color = if (statusIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
