/*
 * Checks what a MainActivity start sets up: the home screen, the "squarechat_messages"
 * notification channel and the crash reporter as the default handler. A second test taps a theme
 * button and checks that the choice lands in the UI preferences. It then checks that the next
 * start reads the choice back as selected.
 */
package com.example.squarechatmobile

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startInstallsCrashReporterMakesChannelAndShowsHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Kies je wereld / Choose your world").assertExists()
            val context = ApplicationProvider.getApplicationContext<Context>()
            val manager = context.getSystemService(NotificationManager::class.java)
            assertNotNull(manager!!.getNotificationChannel("squarechat_messages"))
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // A prefix match also accepts nested or anonymous classes inside the reporter.
            assertTrue(handler!!.javaClass.name.startsWith(SquareChatCrashReporter::class.java.name))
        }
    }

    @Test
    fun themeModeIsStoredAndUsedAtNextStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("DARK").performClick()
            // Lets the click's work settle before the scenario closes the activity.
            compose.waitForIdle()
        }
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("squarechat_ui_prefs", Context.MODE_PRIVATE)
        assertEquals("DARK", prefs.getString("theme_mode", null))
        // A fresh launch must read "DARK" back from the preferences to preselect it.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("DARK").assertIsSelected()
        }
    }
}
