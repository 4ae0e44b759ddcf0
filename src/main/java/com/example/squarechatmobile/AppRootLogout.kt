/*
 * Logs the user out from a room screen in one suspend call. It tries push unregistration without
 * letting it fail the logout, clears the stored session and the active room, then navigates to the
 * auth landing screen for the room's world. logoutInProgress is reset to false on every exit path,
 * including when a step throws.
 */
package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal class AppRootLogout(
    private val effectiveSessionData: SessionData,
    private val pushRegistrationRepository: PushRegistrationRepository,
    private val sessionStore: SessionStore,
    private val current: Screen,
    private val context: Context,
    private val activeRoomId: MutableState<String?>,
    private val activeRoomNameNl: MutableState<String>,
    private val activeRoomNameEn: MutableState<String>,
    private val screenRoute: MutableState<String>,
    private val logoutInProgress: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Unregistration needs both a username and a token after trimming, so a
            // whitespace-only token skips it; the session is still cleared either way.
            val username = effectiveSessionData.username?.trim().orEmpty()
            val token = effectiveSessionData.token?.trim().orEmpty()
            if (username.isNotBlank() && token.isNotBlank()) {
                // Best effort; unregistration failures are ignored
                try {
                    pushRegistrationRepository.unregisterLoggedInUser(username, token)
                } catch (e: Exception) {
                }
            }
            sessionStore.clearSession()
            clearActiveRoom(context, activeRoomId, activeRoomNameNl, activeRoomNameEn)
            // current must be a Screen.Room, or the cast throws after the session is already
            // cleared; the finally block still resets the flag.
            navigate(context, screenRoute, Screen.AuthLanding((current as Screen.Room).world))
        } finally {
            logoutInProgress.value = false
        }
    }
}
