/*
 * Builds the lobby from three sources kept in remembered Compose states: a room list fetched once
 * per token and world, a member list polled over HTTP, and a socket client that carries lobby
 * chat, the lonely-user notice and live room sizes. The socket is connected in a DisposableEffect,
 * and each successful connection joins the lobby, whose reply refills the chat. Room sizes are
 * requested only while that socket is connected and the room list is non-empty. Every server error
 * passes through one handler, which either ends the session or writes the text into the error
 * state of the section it came from. Room taps, chat sends and the private-message dialog write
 * back into the same states, and the column below only reads them.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.JoinRoomResult
import com.example.squarechatmobile.data.LiveRoom
import com.example.squarechatmobile.data.LobbyMembersData
import com.example.squarechatmobile.data.LobbyMembersResult
import com.example.squarechatmobile.data.RoomFetchResult
import com.example.squarechatmobile.data.RoomRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SocketChatMessage
import com.example.squarechatmobile.data.SocketLonelyUserNotice
import com.example.squarechatmobile.data.SquareChatSocketClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lobby: the world's rooms with their live sizes, the lobby members, the lobby chat on its own
 * socket and private messages to a member. An answer that the session is no longer valid ends the
 * session through onSessionInvalid.
 */
@Composable
internal fun LobbyScreen(
    world: World,
    session: SessionData,
    roomRepository: RoomRepository,
    onJoinRoom: (roomId: String, nameNl: String, nameEn: String) -> Unit,
    onLogout: () -> Unit,
    onSessionInvalid: (message: String) -> Unit
) {
    // Tied to this composition, so room joins launched on it are cancelled when the lobby leaves
    // the screen.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // A null username or token becomes an empty string after trimming, so every call below gets a
    // non-null value; e.g. " user1 " becomes "user1".
    val username = session.username?.trim().orEmpty()
    val token = session.token?.trim().orEmpty()
    val audience = session.audience
    // Every fetch, socket connection and join below is keyed on this code, so a change of world
    // restarts the effects that use it.
    val worldCode = apiWorldCode(world)
    // One client per composition, kept across recompositions; as a key of the DisposableEffect it
    // is connected once, not on every recomposition.
    val lobbySocketClient = remember { SquareChatSocketClient() }
    // Callbacks registered once inside the effects read this holder, so they call the newest
    // onSessionInvalid without the effects restarting when the caller passes a new lambda.
    val latestOnSessionInvalid = rememberUpdatedState(onSessionInvalid)

    // Stays empty when the fetch fails, which also keeps the room-size loop from running.
    val rooms = remember { mutableStateOf<List<LiveRoom>>(emptyList()) }
    // Live user counts per room id from the socket; a room id missing here falls back to the count
    // in the fetched room.
    val roomSizes = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val roomsError = remember { mutableStateOf("") }
    // True from a room tap until the join answer is handled; while it is true every room row
    // ignores taps, so only one join runs at a time.
    val joiningRoom = remember { mutableStateOf(false) }
    // Null until the first successful member fetch; later failures keep the last list and only set
    // membersError.
    val members = remember { mutableStateOf<LobbyMembersData?>(null) }
    val membersError = remember { mutableStateOf("") }
    // A key of the room-size effect, so the loop restarts whenever this flips.
    val socketConnected = remember { mutableStateOf(false) }
    // Holds the disconnect reason, a failed lobby join or a socket system message; it is cleared
    // on each successful connection.
    val socketStatus = remember { mutableStateOf("") }
    // A snapshot list, so appending one chat message recomposes the chat section.
    val lobbyMessages = remember { mutableStateListOf<SocketChatMessage>() }
    val chatDraft = remember { mutableStateOf("") }
    val chatError = remember { mutableStateOf("") }
    // Set from the join reply or from a pushed notice; a join reply without a notice sets it to
    // null and hides a shown one.
    val lonelyNotice = remember { mutableStateOf<SocketLonelyUserNotice?>(null) }
    // Toggled by blinkLonelyNotice to switch the notice between the primary and onSurface colours.
    val shouldBlinkLonelyNotice = remember { mutableStateOf(false) }
    // Non-null while the private-message dialog is open, holding the member it is addressed to.
    val pmTarget = remember { mutableStateOf<String?>(null) }
    val pmDraft = remember { mutableStateOf("") }
    // pmSending disables the dialog's send button, and pmError and pmSent are its feedback lines;
    // all three are reset each time a member is tapped.
    val pmSending = remember { mutableStateOf(false) }
    val pmError = remember { mutableStateOf("") }
    val pmSent = remember { mutableStateOf(false) }

    // An error that reads as a replaced or expired session ends it; any other stays on screen.
    val handleError: (String, (String) -> Unit) -> Unit = { message, show ->
        if (lobbySocketClient.serverMessageToFatalKind(message) == FatalRoomExitKind.SESSION_REPLACED) {
            latestOnSessionInvalid.value(message)
        } else {
            // show writes the text into the caller's own error state, e.g. roomsError for a failed
            // room fetch or join.
            show(message)
        }
    }

    // Runs again when the client, username, token or world changes, so a new login or world gets a
    // fresh connection; the callbacks are set before connect so they are already in place when it
    // opens.
    DisposableEffect(lobbySocketClient, username, token, worldCode) {
        lobbySocketClient.setLobbyCallbacks(
            onLobbyChatMessage = { message -> lobbyMessages.add(message) },
            onLonelyUserNotice = { notice -> lonelyNotice.value = notice }
        )
        // Only a SESSION_REPLACED exit ends the session here; this screen takes no action for
        // other fatal kinds.
        lobbySocketClient.setFatalCallback { exit ->
            if (exit.kind == FatalRoomExitKind.SESSION_REPLACED) latestOnSessionInvalid.value(exit.message)
        }
        // On connect the status line is cleared and the lobby is joined; on disconnect the reason,
        // or an empty string, becomes the status.
        lobbySocketClient.connect(
            world = worldCode,
            onConnectionState = { connected, message ->
                socketConnected.value = connected
                socketStatus.value = if (connected) "" else message.orEmpty()
                if (connected) {
                    // Joined again after every reconnect; the history replaces what was shown.
                    lobbySocketClient.joinLobby(username, token, audience) { ok, joinMessage, history, notice ->
                        if (ok) {
                            // Clear before addAll: with 3 lines shown and a history of 5, exactly
                            // those 5 remain instead of 8.
                            lobbyMessages.clear()
                            lobbyMessages.addAll(history)
                            // A notice that differs from the shown one restarts the blink effect,
                            // and null hides it.
                            lonelyNotice.value = notice
                        } else {
                            // A failed join without a message gets the localized fallback text; it
                            // goes to the status line unless it marks a replaced session.
                            handleError(joinMessage ?: tr(world, "Lobby verbinden mislukt.", "Joining the lobby failed.")) {
                                socketStatus.value = it
                            }
                        }
                    }
                }
            },
            onSystemMessage = { message -> socketStatus.value = message }
        )
        // DisposableEffect must end with a disposal result; this one is built around the same
        // client, and Compose runs it when a key changes or the lobby leaves composition.
        LobbySocketDisposable(lobbySocketClient)
    }

    // Keyed on the notice value: a different notice cancels a running blink and starts a new one,
    // and a null notice starts nothing.
    LaunchedEffect(lonelyNotice.value) {
        if (lonelyNotice.value != null) blinkLonelyNotice(shouldBlinkLonelyNotice)
    }

    // Fetched once per token and world with no retry; a failure leaves the room list empty and
    // shows the error above it.
    LaunchedEffect(token, worldCode) {
        when (val result = roomRepository.fetchRooms(token, worldCode)) {
            is RoomFetchResult.Success -> rooms.value = result.rooms
            is RoomFetchResult.Error -> handleError(result.message) { roomsError.value = it }
        }
    }

    // Members and room sizes are refreshed every 10 s while the lobby shows, on the main thread: the
    // state is written there and the wait follows the main clock.
    LaunchedEffect(token, worldCode) {
        withContext(Dispatchers.Main) {
            while (true) {
                // On success the error line is cleared; on failure the previous member list stays
                // visible under the error.
                when (val result = roomRepository.fetchLobbyMembers(username, token, worldCode, audience)) {
                    is LobbyMembersResult.Success -> {
                        members.value = result.data
                        membersError.value = ""
                    }
                    is LobbyMembersResult.Error -> handleError(result.message) { membersError.value = it }
                }
                // The wait follows each fetch, so a slow answer stretches the period: a 2 s fetch
                // puts fetches about 12 s apart. The loop ends only when a key change or leaving
                // the screen cancels the effect.
                delay(10_000L)
            }
        }
    }
    // Restarts whenever the connection flag or the room list changes. The loop runs only while
    // connected with at least one room, and it checks that again after each wait.
    LaunchedEffect(socketConnected.value, rooms.value) {
        withContext(Dispatchers.Main) {
            while (socketConnected.value && rooms.value.isNotEmpty()) {
                // An empty answer keeps the previous sizes instead of blanking them; a non-empty
                // one replaces the whole map, so a room it leaves out falls back to its fetched
                // count.
                lobbySocketClient.requestRoomSizes(rooms.value.map { it.id }, username, token, audience) { sizes, _ ->
                    if (sizes.isNotEmpty()) roomSizes.value = sizes
                }
                delay(10_000L)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Lobby", style = MaterialTheme.typography.headlineSmall)
                Text(tr(world, "Ingelogd als $username", "Logged in as $username"))
            }
            Button(onClick = onLogout) { Text(tr(world, "Uitloggen", "Log out")) }
        }
        // Shown in the error colour whatever its source, including ordinary socket system
        // messages.
        if (socketStatus.value.isNotBlank()) Text(socketStatus.value, color = MaterialTheme.colorScheme.error)

        // The whole notice takes the colour chosen by the blink flag; the detail line appears only
        // when the notice has one.
        lonelyNotice.value?.let { notice ->
            val color = if (shouldBlinkLonelyNotice.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            Text(notice.title, fontWeight = FontWeight.Bold, color = color)
            Text(notice.body, color = color)
            notice.detail?.let { Text(it, color = color) }
        }

        Text("Rooms", style = MaterialTheme.typography.titleMedium)
        if (roomsError.value.isNotBlank()) Text(roomsError.value, color = MaterialTheme.colorScheme.error)
        rooms.value.forEach { room ->
            val users = roomSizes.value[room.id] ?: room.users
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !joiningRoom.value) {
                    joiningRoom.value = true
                    roomsError.value = ""
                    scope.launch {
                        // On success the caller gets the room id from the server's answer,
                        // together with this row's Dutch and English names.
                        when (val result = roomRepository.joinRoom(token, worldCode, room.id)) {
                            is JoinRoomResult.Success -> onJoinRoom(result.roomId, room.name, room.nameEn)
                            is JoinRoomResult.Error -> handleError(result.message) { roomsError.value = it }
                        }
                        // Reset after either outcome, so the rows can be tapped again after a
                        // failed join.
                        joiningRoom.value = false
                    }
                }.padding(vertical = 8.dp)
            ) {
                Text(roomDisplayName(world, room.name, room.nameEn), modifier = Modifier.weight(1f))
                // E.g. with sizes {"r1" to 3} and capacity 10, room r1 shows 3/10, while a room
                // without a live size shows its fetched users value.
                Text("$users/${room.capacity}")
            }
        }

        Text(tr(world, "Leden", "Members"), style = MaterialTheme.typography.titleMedium)
        if (membersError.value.isNotBlank()) Text(membersError.value, color = MaterialTheme.colorScheme.error)
        members.value?.let { data ->
            Text("Online (${data.online.size})", fontWeight = FontWeight.Bold)
            data.online.forEach { member ->
                val where = if (member.room.isNotBlank()) " (${member.room})" else ""
                Text(
                    member.username + where,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !member.username.equals(username, ignoreCase = true)) {
                        pmTarget.value = member.username
                        pmDraft.value = ""
                        pmError.value = ""
                        pmSent.value = false
                    }.padding(vertical = 6.dp)
                )
            }
            Text("Offline (${data.offline.size})", fontWeight = FontWeight.Bold)
            // Offline members have no tap action.
            data.offline.forEach { member -> Text(member.username) }
        }

        Text(tr(world, "Lobbychat", "Lobby chat"), style = MaterialTheme.typography.titleMedium)
        // Private lobby messages appear in this same list, marked with their sender.
        lobbyMessages.forEach { message ->
            val from = if (message.isPrivate) tr(world, "Privé van ${message.from}", "Private from ${message.from}") else message.from
            Text("$from: ${message.text}")
        }
        if (chatError.value.isNotBlank()) Text(chatError.value, color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = chatDraft.value,
                onValueChange = { chatDraft.value = it },
                label = { Text(tr(world, "Bericht", "Message")) },
                modifier = Modifier.weight(1f)
            )
            // The server sends the message back to every lobby member, the sender included.
            Button(onClick = {
                chatError.value = ""
                lobbySocketClient.sendLobbyChatMessage(username, token, audience, chatDraft.value) { ok, message ->
                    if (ok) chatDraft.value = "" else handleError(message.orEmpty()) { chatError.value = it }
                }
            }) { Text(tr(world, "Versturen", "Send")) }
        }
    }

    // Open while pmTarget is set; dismissing it or pressing Close sets pmTarget back to null.
    pmTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pmTarget.value = null },
            title = { Text(tr(world, "Privébericht aan $target", "Private message to $target")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = pmDraft.value,
                        onValueChange = { pmDraft.value = it },
                        label = { Text(tr(world, "Privébericht", "Private message")) }
                    )
                    // Written by the send callback; pmError and pmSent are cleared before each
                    // send, and the text is captured at the moment of the click.
                    if (pmError.value.isNotBlank()) Text(pmError.value, color = MaterialTheme.colorScheme.error)
                    if (pmSent.value) Text(tr(world, "Verstuurd.", "Sent."))
                }
            },
            confirmButton = {
                Button(
                    enabled = !pmSending.value,
                    onClick = {
                        val text = pmDraft.value
                        pmSending.value = true
                        pmError.value = ""
                        pmSent.value = false
                        lobbySocketClient.sendLobbyPrivateMessage(
                            username, token, audience, target, text,
                            LobbySendPmLambda(text, world, focusManager, pmDraft, pmSending, pmError, pmSent)
                        )
                    }
                ) { Text(tr(world, "Versturen", "Send")) }
            },
            dismissButton = { TextButton(onClick = { pmTarget.value = null }) { Text(tr(world, "Sluiten", "Close")) } }
        )
    }
}
