package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.MaintenanceProbeResult
import com.example.squarechatmobile.data.MaintenanceRepository
import com.example.squarechatmobile.data.SessionData

/**
 * The app's screens. Each is held as a route string in AppRoot's screenRoute, so it survives
 * recreation; the world travels with every screen after Home.
 */
sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data class AuthLanding(val world: World) : Screen("auth/${world.code}")
    data class Lobby(val world: World) : Screen("lobby/${world.code}")
    data class Room(val world: World) : Screen("room/${world.code}")

    companion object {
        /**
         * An unknown route gives Home.
         */
        fun fromRoute(route: String): Screen {
            val world = worldFromCode(route.substringAfter('/', ""))
            return when (route.substringBefore('/')) {
                "auth" -> AuthLanding(world)
                "lobby" -> Lobby(world)
                "room" -> Room(world)
                else -> Home
            }
        }
    }
}

internal fun navigate(context: Context, screenRoute: MutableState<String>, screen: Screen) {
    SquareChatVideoDiagnostics.log(context, "app.navigate", mapOf("from" to screenRoute.value, "to" to screen.route))
    screenRoute.value = screen.route
}

internal fun clearActiveRoom(
    context: Context,
    activeRoomId: MutableState<String?>,
    activeRoomNameNl: MutableState<String>,
    activeRoomNameEn: MutableState<String>
) {
    SquareChatVideoDiagnostics.log(context, "app.clearActiveRoom", mapOf("roomId" to (activeRoomId.value ?: "")))
    activeRoomId.value = null
    activeRoomNameNl.value = ""
    activeRoomNameEn.value = ""
}

/**
 * Drops the in-memory session and the active room, then goes to the auth landing screen of
 * fallbackWorld. The stored session is the caller's to clear.
 */
internal fun invalidateCurrentSession(
    restoredSessionSnapshot: MutableState<SessionData?>,
    restoringSession: MutableState<Boolean>,
    context: Context,
    activeRoomId: MutableState<String?>,
    activeRoomNameNl: MutableState<String>,
    activeRoomNameEn: MutableState<String>,
    screenRoute: MutableState<String>,
    fallbackWorld: World
) {
    restoredSessionSnapshot.value = null
    restoringSession.value = false
    clearActiveRoom(context, activeRoomId, activeRoomNameNl, activeRoomNameEn)
    navigate(context, screenRoute, Screen.AuthLanding(fallbackWorld))
}

/**
 * Probes the server once (a probe already running makes this a no-op). Closed turns maintenance
 * on and drops the active room; Open turns it off, and when it was on and goHomeWhenReopened is
 * set, goes Home; Error keeps the mode and shows the error.
 */
internal suspend fun refreshMaintenanceState(
    repository: MaintenanceRepository,
    checkInProgress: MutableState<Boolean>,
    maintenanceMode: MutableState<Boolean>,
    maintenanceMessage: MutableState<String>,
    maintenanceCheckError: MutableState<String?>,
    context: Context,
    activeRoomId: MutableState<String?>,
    activeRoomNameNl: MutableState<String>,
    activeRoomNameEn: MutableState<String>,
    screenRoute: MutableState<String>,
    goHomeWhenReopened: Boolean
) {
    if (checkInProgress.value) return
    checkInProgress.value = true
    try {
        when (val result = repository.probe()) {
            is MaintenanceProbeResult.Closed -> {
                maintenanceMode.value = true
                maintenanceMessage.value = result.message
                maintenanceCheckError.value = null
                clearActiveRoom(context, activeRoomId, activeRoomNameNl, activeRoomNameEn)
            }
            MaintenanceProbeResult.Open -> {
                val wasClosed = maintenanceMode.value
                maintenanceMode.value = false
                maintenanceMessage.value = ""
                maintenanceCheckError.value = null
                if (wasClosed && goHomeWhenReopened) {
                    navigate(context, screenRoute, Screen.Home)
                }
            }
            is MaintenanceProbeResult.Error -> maintenanceCheckError.value = result.message
        }
    } finally {
        checkInProgress.value = false
    }
}
