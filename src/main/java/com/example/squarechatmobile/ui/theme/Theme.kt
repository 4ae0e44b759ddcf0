/*
 * The Material 3 theme with a blue primary and teal secondary colour, light or dark as the caller
 * chooses.
 */
package com.example.squarechatmobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours not set here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    secondary = Color(0xFF00897B),
    onSecondary = Color.White
)

/**
 * The same roles as the light scheme, each with a darker counterpart for the dark theme; unset
 * roles keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D2A4A),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF00332E)
)

/**
 * The app's Material 3 theme: the dark colour scheme when darkTheme is set, else the light one.
 */
@Composable
fun SquareChatMobileTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    // The choice comes only from the darkTheme argument; the system setting is not read here.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
