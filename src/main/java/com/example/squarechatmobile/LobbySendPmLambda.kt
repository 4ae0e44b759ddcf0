package com.example.squarechatmobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * Carries the lobby PM text, world, focus and draft/status states into a callback that receives a
 * success flag and message.
 */
class LobbySendPmLambda(val text: String, val world: World, val focusManager: FocusManager, val draftState: MutableState<String>, val sendingState: MutableState<Boolean>, val errorState: MutableState<String>, val sentState: MutableState<Boolean>) : Function2<Boolean, String?, Unit> {
  override fun invoke(success: Boolean, message: String?) {
    // Captured values go first, then success and message, in that order.
    sendLobbyPmResult(text, world, focusManager, draftState, sendingState, errorState, sentState, success, message)
  }
}

/**
 * Ends a lobby private message send: on success the draft is emptied, the error cleared and focus
 * dropped; on failure the text comes back into the draft with the error.
 */
internal fun sendLobbyPmResult(text: String, world: World, focusManager: FocusManager, draftState: MutableState<String>, sendingState: MutableState<Boolean>, errorState: MutableState<String>, sentState: MutableState<Boolean>, success: Boolean, message: String?) {
  sendingState.value = false
  sentState.value = success
  if (success) {
    draftState.value = ""
    errorState.value = ""
    focusManager.clearFocus()
  } else {
    draftState.value = text
    errorState.value = message?.takeIf { it.isNotBlank() } ?: tr(world, "Privébericht versturen mislukt.", "Sending the private message failed.")
  }
}
