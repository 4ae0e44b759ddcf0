/*
 * Checks the crash reporter end to end. A crash is recorded through the installed default handler,
 * and the next MainActivity start must show it. Sending it must yield a report id, and closing the
 * dialog must remove the saved crash. The stub server started in init takes the report.
 */
package com.example.squarechatmobile

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun savedCrashIsShownAtNextStartSentAndClearedOnClose() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        SquareChatCrashReporter.install(context)
        // Calls the handler directly instead of throwing, so the test thread keeps running while
        // the crash is saved.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("crash for the crash report test"))

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("IllegalStateException: crash for the crash report test", substring = true).assertExists()
            compose.onNodeWithText("Versturen").performClick()
            // Sending is asynchronous; the confirmation with its "crash-" id prefix is the sign it
            // went through.
            compose.waitUntil(timeoutMillis = 10_000) {
                compose.onAllNodesWithText("Verstuurd. Rapport-id: crash-", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Sluiten").performClick()
            compose.onNodeWithText("De app is gecrasht").assertDoesNotExist()
        }
        // Closing after the send must leave no saved crash to show at the next start.
        assertNull(SquareChatCrashReporter.readLastCrash(context))
    }
}
