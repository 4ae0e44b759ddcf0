package com.example.squarechatmobile

import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import java.util.Locale

/**
 * Everything the room screen shows for one session. The defaults are the state of an unbound
 * room.
 */
data class RoomSessionUiState(
    val username: String = "",
    val roomId: String = "",
    val roomNameNl: String = "",
    val roomNameEn: String = "",
    val roomDisplayName: String = "",
    val socketConnected: Boolean = false,
    val statusLine: String = "",
    val joinBusy: Boolean = false,
    val joinedRoom: Boolean = false,
    val roomUsers: List<RoomUiUser> = emptyList(),
    val roomMessages: List<RoomUiMessage> = emptyList(),
    val privateMessageStatus: String? = null,
    val privateMessageStatusIsError: Boolean = false,
    val modActionStatus: String? = null,
    val modActionStatusIsError: Boolean = false,
    val fatalRoomMessage: String? = null,
    val fatalRoomExitKind: FatalRoomExitKind? = null,
    val roomVideoState: RoomVideoUiState = RoomVideoUiState(),
    val cameraMicGranted: Boolean = false,
    val videoPermissionPrompted: Boolean = false
)

/**
 * Video part of the room state, as the WebRTC controller reports it. remoteUsername names the
 * peer the controller talks to first; participants holds the local tile (once local media runs)
 * and one tile per remote user that sends video.
 */
data class RoomVideoUiState(
    val localUsername: String = "",
    val errorMessage: String? = null,
    val localReady: Boolean = false,
    val remoteUsername: String? = null,
    val remoteConnected: Boolean = false,
    val participants: List<VideoParticipantUi> = emptyList(),
    val localMicEnabled: Boolean = true,
    val speakerEnabled: Boolean = true,
    val mutedRemoteUsernames: Set<String> = emptySet()
) {
    // Derived, so a copy that changes the enabled flag never leaves a stale muted flag behind.
    val localMicMuted: Boolean
        get() = !localMicEnabled

    val speakerMuted: Boolean
        get() = !speakerEnabled

    /**
     * Names are compared ignoring case: {"Ann"} mutes "ann" too.
     */
    fun isRemoteMutedLocally(username: String): Boolean {
        val clean = username.trim()
        return mutedRemoteUsernames.any { it.equals(clean, ignoreCase = true) }
    }

    /**
     * True only for a remote participant whose video is actually live, not one still negotiating.
     */
    fun hasLiveRemote(username: String): Boolean {
        val clean = username.trim()
        if (clean.isBlank()) return false
        return participants.any { participant ->
            !participant.isLocal &&
                participant.username.equals(clean, ignoreCase = true) &&
                videoParticipantHasLiveVideo(participant)
        }
    }
}

/**
 * One video tile. connected is the peer connection state (always true for the local tile) and
 * hasVideoTrack says a video track is there to render.
 */
data class VideoParticipantUi(
    val username: String,
    val isLocal: Boolean,
    val connected: Boolean,
    val hasVideoTrack: Boolean
)

/**
 * Live means a video track on a connected peer; a remote tile whose connection is still being set
 * up is not live yet.
 */
fun videoParticipantHasLiveVideo(participant: VideoParticipantUi): Boolean {
    return participant.connected && participant.hasVideoTrack
}

/**
 * A room user as the online list shows it.
 */
data class RoomUiUser(
    val username: String,
    val role: String,
    val ghost: Boolean,
    val gender: String
)

/**
 * A room chat line. System lines come from the client itself or the server; ts is null when
 * unknown.
 */
data class RoomUiMessage(
    val from: String,
    val text: String,
    val system: Boolean,
    val isPrivate: Boolean,
    val to: String?,
    val ts: Long?
)

/**
 * The room and session one view model is bound to.
 */
internal data class RoomBinding(
    val world: World,
    val sessionData: SessionData,
    val roomId: String,
    val roomNameNl: String,
    val roomNameEn: String
) {
    /**
     * Equal keys mean the same session in the same room, so a rebind keeps the running session.
     * The room names are left out: they only change what is shown.
     */
    val bindingKey: String
        get() = listOf(
            world.code,
            sessionData.username?.trim()?.lowercase(Locale.ROOT).orEmpty(),
            sessionData.token?.trim().orEmpty(),
            roomId.trim()
        ).joinToString("|")
}

/**
 * One-off actions for the screen.
 */
sealed class RoomUiEvent {
    data object RequestCameraAndMicPermission : RoomUiEvent()

    data class ToastMessage(val message: String) : RoomUiEvent()

    data object LeaveRoom : RoomUiEvent()

    data object RequireAuth : RoomUiEvent()
}

/**
 * The name in the world's language; a blank name falls back to the other one.
 */
internal fun roomDisplayName(world: World, nl: String, en: String): String {
    return if (world == World.EN) {
        en.ifBlank { nl }
    } else {
        nl.ifBlank { en }
    }
}

/**
 * Lines the video state up with the room: the local name follows the session, the local tile
 * comes first and remote tiles follow the order of the online list. Tiles of users missing from
 * the list are kept (at the end), so the view model can still find and release them. The remote
 * stays the controller's choice while that user is listed, else the first listed live tile takes
 * its place. Example: users [Me, Bob, Ann], tiles [Ann, Me, Carl] give [Me, Ann, Carl].
 */
internal fun roomSyncVideoState(
    base: RoomVideoUiState,
    users: List<RoomUiUser>,
    currentUsername: String
): RoomVideoUiState {
    fun listedAt(username: String): Int {
        val index = users.indexOfFirst { it.username.trim().equals(username.trim(), ignoreCase = true) }
        return if (index < 0) Int.MAX_VALUE else index
    }

    val participants = base.participants.sortedWith(
        compareBy<VideoParticipantUi>({ !it.isLocal }, { listedAt(it.username) })
    )
    // With no user list yet there is nothing to line up against, so the remote stays as it is.
    val remoteUsername = base.remoteUsername
        ?.takeIf { users.isEmpty() || listedAt(it) != Int.MAX_VALUE }
        ?: participants.firstOrNull { participant ->
            !participant.isLocal &&
                listedAt(participant.username) != Int.MAX_VALUE &&
                videoParticipantHasLiveVideo(participant)
        }?.username
    val remoteConnected = when {
        remoteUsername == null -> false
        remoteUsername == base.remoteUsername -> base.remoteConnected
        else -> true
    }

    return base.copy(
        localUsername = currentUsername.trim().ifBlank { base.localUsername },
        participants = participants,
        remoteUsername = remoteUsername,
        remoteConnected = remoteConnected
    )
}

/**
 * Appends and keeps the newest 200 lines.
 */
internal fun roomAppendRoomMessage(
    messages: List<RoomUiMessage>,
    message: RoomUiMessage
): List<RoomUiMessage> {
    return (messages + message).takeLast(200)
}

/**
 * A ghost session is one whose login role is a ghost role ("ghost", "ghost_mod", "ghost-mod" or
 * "ghostmod", any case): it watches and listens, but has no camera, microphone or chat. No binding
 * is never ghost.
 */
internal fun roomBindingIsGhostMode(binding: RoomBinding?): Boolean {
    val role = binding?.sessionData?.role?.trim()?.lowercase(Locale.ROOT) ?: return false
    return role.startsWith("ghost")
}
