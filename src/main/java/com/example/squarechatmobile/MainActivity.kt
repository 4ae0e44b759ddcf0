/*
 * Sets up crash reporting, the notification channel and a diagnostics entry before building the
 * Compose UI. Theme mode is loaded from private preferences, held in saveable state and written
 * back whenever AppRoot reports a change. Any last crash dump is read once per onCreate and handed
 * to AppRoot.
 */
package com.example.squarechatmobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.example.squarechatmobile.push.PushNotificationHelper
import com.example.squarechatmobile.ui.theme.SquareChatMobileTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SquareChatCrashReporter.install(applicationContext)
        PushNotificationHelper(applicationContext).ensureNotificationChannel()
        // Records only whether the activity is being restored from saved state.
        SquareChatVideoDiagnostics.log(
            context = applicationContext,
            event = "app.onCreate",
            data = mapOf("savedInstanceState" to (savedInstanceState != null)),
        )
        val prefs = getSharedPreferences("squarechat_ui_prefs", MODE_PRIVATE)
        val crashDump = SquareChatCrashReporter.readLastCrash(applicationContext)

        setContent {
            val stored = themeModeFromPrefs(prefs.getString("theme_mode", null))
            // The stored value seeds the state only initially; afterwards the saved state survives
            // recreation.
            val themeModeState = rememberSaveable { mutableStateOf(stored) }
            // Only DARK gives a dark theme; every other mode renders light.
            val darkTheme = themeModeState.value == ThemeMode.DARK

            SquareChatMobileTheme(darkTheme = darkTheme) {
                // Theme changes update the state first, then persist the mode name asynchronously
                // via apply.
                AppRoot(
                    isDarkTheme = darkTheme,
                    themeMode = themeModeState.value,
                    crashDump = crashDump,
                    onThemeModeChange = { mode ->
                        themeModeState.value = mode
                        prefs.edit().putString("theme_mode", mode.name).apply()
                    },
                )
            }
        }
    }
}
