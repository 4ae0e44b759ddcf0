/*
 * Logs out the current session. Push registration is removed only when the trimmed username and
 * token are both non-blank. The stored session is then cleared, the in-memory session and room
 * state are reset through invalidateCurrentSession, and a toast confirms the logout. If any step
 * throws, a failure toast is shown instead.
 */
package com.example.squarechatmobile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal suspend fun logoutCurrentSession(effectiveSessionData: SessionData, pushRegistrationRepository: PushRegistrationRepository, sessionStore: SessionStore, current: Screen, context: Context, restoredSessionSnapshot: MutableState<SessionData?>, restoringSession: MutableState<Boolean>, activeRoomId: MutableState<String?>, activeRoomNameNl: MutableState<String>, activeRoomNameEn: MutableState<String>, screenRoute: MutableState<String>, logoutInProgress: MutableState<Boolean>) {
  try {
    val username = effectiveSessionData.username?.trim() ?: ""
    val token = effectiveSessionData.token?.trim() ?: ""
    // Push registration can only be removed when both credentials are known
    if (!username.isBlank() && !token.isBlank()) {
      pushRegistrationRepository.unregisterLoggedInUser(username, token)
    }
    sessionStore.clearSession()
    // This runs only after clearSession returns, so the screen is not reset while the stored
    // session still exists.
    invalidateCurrentSession(restoredSessionSnapshot, restoringSession, context, activeRoomId, activeRoomNameNl, activeRoomNameEn, screenRoute, (current as Screen.Lobby).world)
    Toast.makeText(context, tr(current.world, "Uitgelogd.", "Logged out."), Toast.LENGTH_SHORT).show()
  } catch (e: Exception) {
    Toast.makeText(context, tr((current as Screen.Lobby).world, "Uitloggen mislukt.", "Logout failed."), Toast.LENGTH_SHORT).show()
  } finally {
    // Reset in finally so the in-progress flag is released on success and on a caught failure
    // alike.
    logoutInProgress.value = false
  }
}
