/*
 * Binds the view model to a room once per world, session and room id, and renders everything from
 * the uiState it collects. Local states hold only what is being typed or chosen: the chat draft,
 * the private target, the ban minutes, and a pending moderator action that must be confirmed in a
 * dialog before the view model is called. One-off events from the view model are collected for the
 * screen's life and handed, with the state of that moment, to a fresh RoomUiEventCollector that
 * holds the permission launcher and the leave and auth callbacks. Camera and microphone permission
 * is checked before binding, and a later launcher answer goes back through
 * onCameraAndMicPermissionResult.
 */
package com.example.squarechatmobile

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.squarechatmobile.data.SessionData
import java.util.Locale

/**
 * The room: status line, video, users (with role), chat with private messages, and for a
 * moderator kick, ban and purge-and-lock behind a confirm dialog. Everything runs through the view
 * model; its events (permission prompt, toasts, leaving) go through RoomUiEventCollector.
 */
@Composable
internal fun RoomScreen(
    world: World,
    session: SessionData,
    viewModel: RoomSessionViewModel,
    roomId: String,
    roomNameNl: String,
    roomNameEn: String,
    onLeave: () -> Unit,
    onRequireAuth: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // The screen must be hosted in a ComponentActivity; in any other context this cast throws
    // ClassCastException.
    val activity = context as ComponentActivity
    val uiState by viewModel.uiState.collectAsState()
    // Read through updated state, so the long-running event collector calls the newest callbacks
    // without restarting.
    val latestOnLeave by rememberUpdatedState(onLeave)
    val latestOnRequireAuth by rememberUpdatedState(onRequireAuth)
    // An empty result counts as refused, and one denied permission refuses both: CAMERA granted
    // with RECORD_AUDIO denied gives false.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        viewModel.onCameraAndMicPermissionResult(result.isNotEmpty() && result.values.all { it })
    }
    val draft = remember { mutableStateOf("") }
    val privateTarget = remember { mutableStateOf<String?>(null) }
    // A chosen moderator action waiting for confirmation; null means no dialog is shown.
    val pendingModDialog = remember { mutableStateOf<PendingModDialog?>(null) }
    // Kept as text and parsed only when Ban is tapped; the default 0 means permanent.
    val banMinutes = remember { mutableStateOf("0") }
    // E.g. " Admin " becomes "admin" and counts, while a null role gives null, which is not in the
    // list. It only decides which controls this screen shows.
    val isModerator = session.role?.trim()?.lowercase(Locale.ROOT) in listOf("owner", "admin", "moderator", "mod")
    // A chosen target (from the user list, or a sender who may have left) gets the notice when absent.
    val choosePrivateTarget: (String) -> Unit = { target ->
        privateTarget.value = target
        viewModel.notifyPrivateTargetVisibility(target)
    }

    // Each event is handed on with the state of that moment (the collector reads joined and fatal).
    LaunchedEffect(viewModel) {
        // Runs for as long as viewModel stays the same. Reading uiState.value rather than the
        // collected uiState gives the state at the moment of each event.
        viewModel.events.collect { event ->
            val state = viewModel.uiState.value
            // A new collector per event, so it never carries joined or fatal values from an
            // earlier event.
            RoomUiEventCollector(
                permissionLauncher, state.joinedRoom, state.fatalRoomMessage, context, activity,
                { latestOnLeave() }, { latestOnRequireAuth() }
            ).emit(event)
        }
    }
    // Rebinds when world, session or roomId changes; the room names are passed along, but a change
    // of name alone does not rebind.
    LaunchedEffect(world, session, roomId) {
        // Both permissions must be granted to give true, and the view model learns this only at
        // bind time.
        val cameraMicGranted = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        viewModel.bindRoom(world, session, roomId, roomNameNl, roomNameEn, cameraMicGranted)
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                roomDisplayName(world, roomNameNl, roomNameEn),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            // Leave only asks the view model; onLeave is called from the event collector, not from
            // here.
            Button(onClick = { viewModel.leaveRoomByUser() }) { Text(tr(world, "Verlaten", "Leave")) }
            Button(onClick = onLogout) { Text(tr(world, "Uitloggen", "Log out")) }
        }
        Text(uiState.statusLine)
        // Each status line appears only when non-null and is coloured by its own error flag.
        uiState.privateMessageStatus?.let { StatusText(it, uiState.privateMessageStatusIsError) }
        uiState.modActionStatus?.let { StatusText(it, uiState.modActionStatusIsError) }
        if (isModerator) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = banMinutes.value,
                    onValueChange = { banMinutes.value = it },
                    label = { Text(tr(world, "Ban-minuten (0 = permanent)", "Ban minutes (0 = permanent)")) },
                    modifier = Modifier.weight(1f)
                )
                // Purge-and-lock has no target and goes through the same confirm dialog.
                Button(onClick = { pendingModDialog.value = PendingModDialog(ModDialogAction.PURGE_LOCK) }) {
                    Text(tr(world, "Room leegmaken en op slot", "Purge and lock room"))
                }
            }
        }
        RoomVideoPanel(world, viewModel, uiState)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            item { Text(tr(world, "In de room", "In the room"), style = MaterialTheme.typography.titleSmall) }
            items(uiState.roomUsers) { user ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${user.username} (${user.role})",
                        modifier = Modifier.weight(1f).clickable { choosePrivateTarget(user.username) }
                    )
                    // Your own row has no Kick or Ban; names are compared ignoring case with the
                    // view model's username.
                    if (isModerator && !user.username.equals(uiState.username, ignoreCase = true)) {
                        // The target's visibility is reported before the dialog opens.
                        TextButton(onClick = {
                            viewModel.notifyModTargetVisibility(user.username)
                            pendingModDialog.value = PendingModDialog(ModDialogAction.KICK, user.username)
                        }) { Text("Kick") }
                        // Minutes are taken when Ban is tapped, not at confirm: "15 " gives 15,
                        // and "abc" or empty gives 0.
                        TextButton(onClick = {
                            viewModel.notifyModTargetVisibility(user.username)
                            pendingModDialog.value = PendingModDialog(ModDialogAction.BAN, user.username, banMinutes.value.trim().toIntOrNull() ?: 0)
                        }) { Text("Ban") }
                    }
                }
            }
            item { Text(tr(world, "Berichten", "Messages"), style = MaterialTheme.typography.titleSmall) }
            items(uiState.roomMessages) { message ->
                val line = when {
                    // The system case is checked first, so a system message is never shown as
                    // private. A private line reads e.g. "[private] a → b: hi", with an empty
                    // recipient when to is null.
                    message.system -> "[${tr(world, "systeem", "system")}] ${message.text}"
                    message.isPrivate -> "[${tr(world, "privé", "private")}] ${message.from} → ${message.to.orEmpty()}: ${message.text}"
                    else -> "${message.from}: ${message.text}"
                }
                // System lines cannot be tapped; any other line makes its sender the private
                // target.
                Text(line, modifier = Modifier.clickable(enabled = !message.system) { choosePrivateTarget(message.from) })
            }
        }
        // While a target is set, the send button goes to sendPrivateMessage; Public clears the
        // target.
        privateTarget.value?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr(world, "Privé aan $target", "Private to $target"), modifier = Modifier.weight(1f))
                TextButton(onClick = { privateTarget.value = null }) { Text(tr(world, "Openbaar", "Public")) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                label = { Text(tr(world, "Bericht", "Message")) },
                modifier = Modifier.weight(1f)
            )
            // The draft is cleared only when the view model reports the message as sent, so a
            // refused message stays editable.
            Button(onClick = {
                val target = privateTarget.value
                val sent = if (target == null) {
                    viewModel.sendRoomMessage(draft.value)
                } else {
                    viewModel.sendPrivateMessage(target, draft.value)
                }
                if (sent) draft.value = ""
            }) { Text(tr(world, "Stuur", "Send")) }
        }
    }

    // The dialog is cleared before the action runs, so each confirmation calls the view model
    // once.
    pendingModDialog.value?.let { pending ->
        val target = pending.targetUsername.orEmpty()
        AlertDialog(
            onDismissRequest = { pendingModDialog.value = null },
            title = {
                Text(
                    when (pending.action) {
                        ModDialogAction.KICK -> tr(world, "$target uit de room zetten?", "Kick $target from the room?")
                        // None, zero or any negative value is titled as permanent; 30 gives "Ban x
                        // for 30 minutes?".
                        ModDialogAction.BAN -> if ((pending.minutes ?: 0) <= 0) {
                            tr(world, "$target permanent verbannen?", "Ban $target permanently?")
                        } else {
                            tr(world, "$target ${pending.minutes} minuten verbannen?", "Ban $target for ${pending.minutes} minutes?")
                        }
                        ModDialogAction.PURGE_LOCK -> tr(world, "Room leegmaken en op slot zetten?", "Purge and lock the room?")
                    }
                )
            },
            confirmButton = {
                Button(onClick = {
                    pendingModDialog.value = null
                    when (pending.action) {
                        // Kick and ban are sent with an empty reason.
                        ModDialogAction.KICK -> viewModel.modKickUser(target, "")
                        ModDialogAction.BAN -> viewModel.modBanUser(target, pending.minutes ?: 0, "")
                        ModDialogAction.PURGE_LOCK -> viewModel.modPurgeAndLockRoom()
                    }
                }) { Text(tr(world, "Bevestigen", "Confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingModDialog.value = null }) { Text(tr(world, "Annuleren", "Cancel")) }
            }
        )
    }
}

/**
 * Messages that are not errors use the primary colour, so they stand apart from the plain status
 * line.
 */
@Composable
private fun StatusText(text: String, isError: Boolean) {
    Text(text, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
}
