package com.example.squarechatmobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.squarechatmobile.data.SessionData

@Composable
internal fun RoomScreen(
    world: World,
    session: SessionData,
    viewModel: RoomSessionViewModel,
    roomId: String,
    roomNameNl: String,
    roomNameEn: String,
    onLeave: () -> Unit,
    onRequireAuth: () -> Unit,
    onLogout: () -> Unit
) {
    Text(roomDisplayName(world, roomNameNl, roomNameEn))
}
