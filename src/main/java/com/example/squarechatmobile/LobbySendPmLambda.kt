package com.example.squarechatmobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * Carries the lobby PM text, world, focus and draft/status states into a callback that receives a
 * success flag and message.
 */
class LobbySendPmLambda(val `text`: String, val `world`: World, val `focusManager`: FocusManager, val `draftState`: MutableState<String>, val `sendingState`: MutableState<Boolean>, val `errorState`: MutableState<String>, val `sentState`: MutableState<Boolean>) : Function2<Boolean, String, Any?> {
  override fun invoke(`success`: Boolean, `message`: String): Any? {
    // Captured values go first, then success and message, in that order.
    return `LobbyScreen$sendLobbyPm$lambda$767`(`text`, `world`, `focusManager`, `draftState`, `sendingState`, `errorState`, `sentState`, `success`, `message`)
  }
}
