/*
 * Checks maintenance mode by closing and reopening the stub server through the owner API, with the
 * app watching. Tests that close the server reopen it in finally, so a failure cannot leave later
 * tests facing a closed server. The MaintenanceSignal test collects its event before reporting.
 * The last test pins the error texts for an unreachable probe and for owner mistakes.
 */
package com.example.squarechatmobile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.squarechatmobile.data.MaintenanceNotice
import com.example.squarechatmobile.data.MaintenanceProbeResult
import com.example.squarechatmobile.data.MaintenanceRepository
import com.example.squarechatmobile.data.MaintenanceSignal
import com.example.squarechatmobile.data.OwnerLoginResult
import com.example.squarechatmobile.data.OwnerMaintenanceSetResult
import com.example.squarechatmobile.data.OwnerMaintenanceStatusResult
import com.example.squarechatmobile.data.RoomRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val repository = MaintenanceRepository()
    private val serverMessage = "SquareChat is tijdelijk gesloten voor onderhoud. Probeer het later opnieuw."
    private val homeText = "Kies je wereld / Choose your world"

    /**
     * Logs in as owner again on each call; a failed login makes the cast throw.
     */
    private fun ownerSession() = runBlocking { (repository.ownerLogin("owner", "owner-pass") as OwnerLoginResult.Success).session }

    private fun setServerClosed(closed: Boolean) = runBlocking {
        // The confirmation word must match the action, CLOSE to close and OPEN to open, as the
        // last test shows with a mismatch.
        val result = repository.setMaintenance(ownerSession(), closed, if (closed) "CLOSE" else "OPEN")
        assertTrue(result is OwnerMaintenanceSetResult.Success)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun closedServerShowsMaintenanceUntilReopenedAndA503SwitchesBack() {
        setServerClosed(true)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText(serverMessage)
                // A check while still closed must keep the maintenance screen.
                compose.onNodeWithText("Opnieuw controleren").performClick()
                compose.waitForIdle()
                // The button is disabled while the probe runs, so waiting until it is enabled
                // again means the check finished.
                compose.waitUntil(timeoutMillis = 10_000) {
                    runCatching { compose.onNodeWithText("Opnieuw controleren").assertIsEnabled() }.isSuccess
                }
                compose.onNodeWithText(serverMessage).assertExists()

                setServerClosed(false)
                compose.onNodeWithText("Opnieuw controleren").performClick()
                waitForText(homeText)

                setServerClosed(true)
                // A room fetch answered with the maintenance response is enough to bring the
                // maintenance screen back, with no manual check.
                runBlocking { RoomRepository().fetchRooms("any-token", "nl") }
                waitForText(serverMessage)
            }
        } finally {
            setServerClosed(false)
        }
    }

    @Test
    fun sevenTapsOpenTheOwnerPanelThatClosesAndOpens() {
        setServerClosed(true)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                waitForText(serverMessage)
                // Opened elsewhere meanwhile: the panel offers to close it.
                setServerClosed(false)
                // Seven taps on the maintenance text open the owner panel.
                repeat(7) { compose.onNodeWithText("Onderhoud").performClick() }
                compose.onNodeWithText("Gebruikersnaam").performTextInput("owner")
                compose.onNodeWithText("Wachtwoord").performTextInput("owner-pass")
                compose.onNodeWithText("Inloggen als owner").performClick()
                // The panel reads the live state, so it shows open although the screen was opened
                // while closed.
                waitForText("Status: open")

                compose.onNodeWithText("Bevestiging").performTextInput("CLOSE")
                compose.onNodeWithText("SquareChat sluiten").performClick()
                waitForText("SquareChat is gesloten.")
                compose.onNodeWithText("Status: gesloten (door owner)").assertExists()

                compose.onNodeWithText("Bevestiging").performTextInput("OPEN")
                compose.onNodeWithText("SquareChat openen").performClick()
                waitForText(homeText)
            }
            // Confirms through the API that the panel's OPEN really reached the server.
            val status = runBlocking { repository.ownerStatus(ownerSession()) } as OwnerMaintenanceStatusResult.Success
            assertFalse(status.state.enabled)
        } finally {
            setServerClosed(false)
        }
    }

    @Test
    fun only503MaintenanceBodiesCountAndTheirMessageIsCleaned() = runBlocking {
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // waiting on events when the report below is made.
        val notice = async(start = CoroutineStart.UNDISPATCHED) { MaintenanceSignal.events.first() }
        // Surrounding whitespace is trimmed and the inner run is collapsed to one space: "
        // Terug\n  om 12:00 " becomes "Terug om 12:00".
        assertTrue(MaintenanceSignal.reportIfMaintenanceResponse(503, """{"maintenance":true,"message":"  Terug\n  om 12:00 "}"""))
        assertEquals(MaintenanceNotice(true, "Terug om 12:00"), notice.await())

        // A plain-text 503 body with the maintenance wording also counts.
        assertTrue(MaintenanceSignal.reportIfMaintenanceResponse(503, "Temporarily closed for maintenance"))
        // A status other than 503 never counts, even with maintenance set to true.
        assertFalse(MaintenanceSignal.reportIfMaintenanceResponse(500, """{"maintenance":true}"""))
        // A 503 without a maintenance marker is an ordinary error.
        assertFalse(MaintenanceSignal.reportIfMaintenanceResponse(503, """{"message":"Bad gateway"}"""))

        val fallback = "SquareChat is tijdelijk gesloten voor onderhoud."
        assertEquals(fallback, MaintenanceSignal.cleanMaintenanceMessage(null))
        // A message that is null or only whitespace gets the same fallback text.
        assertEquals(fallback, MaintenanceSignal.cleanMaintenanceMessage(" \n\t "))
    }

    @Test
    fun unreachableProbeAndOwnerMistakesGiveErrors() = runBlocking {
        // Nothing listens on port 1 of the loopback, so the probe must end in Error rather than
        // throw.
        assertTrue(MaintenanceRepository("http://127.0.0.1:1").probe() is MaintenanceProbeResult.Error)

        // A blank username is rejected before any request is made.
        assertEquals(OwnerLoginResult.Error("Vul username en wachtwoord in."), repository.ownerLogin("  ", "x"))
        // A valid login without the owner role is refused with its own text.
        assertEquals(OwnerLoginResult.Error("Dit account heeft geen owner-rechten."), repository.ownerLogin("anna", "anna-pass"))
        val session = ownerSession()
        assertEquals(
            OwnerMaintenanceStatusResult.Error("Owner-sessie ongeldig. Log opnieuw in."),
            repository.ownerStatus(session.copy(token = "stale"))
        )
        // Closing with OPEN as confirmation is refused, and the error names the word expected.
        assertEquals(
            OwnerMaintenanceSetResult.Error("Bevestiging onjuist: typ CLOSE."),
            repository.setMaintenance(session, true, "OPEN")
        )
    }
}
