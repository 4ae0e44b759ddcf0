/*
 * Disconnects the given socket client when the owning DisposableEffect leaves composition or its
 * keys change.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.DisposableEffectResult
import com.example.squarechatmobile.data.SquareChatSocketClient

internal class LobbySocketDisposable(
    private val lobbySocketClient: SquareChatSocketClient
) : DisposableEffectResult {
    override fun dispose() {
        lobbySocketClient.disconnect()
    }
}
