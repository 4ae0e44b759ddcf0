/*
 * Logs the user out from the lobby when the session is no longer valid, then tells them why with a
 * long toast. Like the room logout, it tries push unregistration without letting it fail the
 * logout and clears the stored session. It then passes the state reset to
 * invalidateCurrentSession, together with the restore-session state and a fallback world taken
 * from the lobby screen. logoutInProgress is reset on every exit path.
 */
package com.example.squarechatmobile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal class AppRootLogoutWithMessage(
    private val effectiveSessionData: SessionData,
    private val pushRegistrationRepository: PushRegistrationRepository,
    private val sessionStore: SessionStore,
    private val current: Screen,
    private val message: String,
    private val context: Context,
    private val restoredSessionSnapshot: MutableState<SessionData?>,
    private val restoringSession: MutableState<Boolean>,
    private val activeRoomId: MutableState<String?>,
    private val activeRoomNameNl: MutableState<String>,
    private val activeRoomNameEn: MutableState<String>,
    private val screenRoute: MutableState<String>,
    private val logoutInProgress: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val username = effectiveSessionData.username?.trim().orEmpty()
            val token = effectiveSessionData.token?.trim().orEmpty()
            // Both values must be non-blank after trimming; otherwise unregistration is skipped
            // and only local state is cleared.
            if (username.isNotBlank() && token.isNotBlank()) {
                // Best effort; unregistration failures are ignored
                try {
                    pushRegistrationRepository.unregisterLoggedInUser(username, token)
                } catch (e: Exception) {
                }
            }
            sessionStore.clearSession()
            // current must be a Screen.Lobby, or the cast throws after the stored session is
            // already gone and no toast appears.
            invalidateCurrentSession(
                restoredSessionSnapshot = restoredSessionSnapshot,
                restoringSession = restoringSession,
                context = context,
                activeRoomId = activeRoomId,
                activeRoomNameNl = activeRoomNameNl,
                activeRoomNameEn = activeRoomNameEn,
                screenRoute = screenRoute,
                fallbackWorld = (current as Screen.Lobby).world
            )
            // A blank message, including one of only spaces, is replaced by a default text that tr
            // picks from Dutch and English variants using the lobby's world.
            val toastMessage = message.ifBlank {
                tr(
                    current.world,
                    "Je sessie is niet meer geldig. Log opnieuw in.",
                    "Your session is no longer valid. Please log in again."
                )
            }
            // The toast shows only if every earlier step finished; an exception from clearSession
            // or invalidateCurrentSession skips it.
            Toast.makeText(
                context,
                toastMessage,
                Toast.LENGTH_LONG
            ).show()
        } finally {
            // Runs even when a step throws, so this call never leaves the in-progress flag set.
            logoutInProgress.value = false
        }
    }
}
