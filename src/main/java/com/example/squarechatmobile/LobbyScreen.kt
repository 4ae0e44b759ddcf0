package com.example.squarechatmobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.squarechatmobile.data.RoomRepository
import com.example.squarechatmobile.data.SessionData

@Composable
internal fun LobbyScreen(
    world: World,
    session: SessionData,
    roomRepository: RoomRepository,
    onJoinRoom: (roomId: String, nameNl: String, nameEn: String) -> Unit,
    onLogout: () -> Unit,
    onSessionInvalid: (message: String) -> Unit
) {
    Text(tr(world, "Lobby", "Lobby"))
}
