package com.example.squarechatmobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.SessionData

@Composable
internal fun AuthLandingScreen(
    world: World,
    authRepository: AuthRepository,
    onWorldChange: (World) -> Unit,
    onLoggedIn: (SessionData) -> Unit
) {
    Text(tr(world, "Inloggen", "Log in"))
}
