/*
 * Drives MainActivity through Compose test helpers that find, scroll to and act on nodes by their
 * visible text, and calls AuthRepository directly when an account or session must exist first.
 * Outcomes are read straight from the session and push SharedPreferences rather than through the
 * app's classes. Every launched ActivityScenario is collected and closed after each test, so no
 * activity outlives its test.
 */
package com.example.squarechatmobile

import android.Manifest
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.push.FirebasePushGateway
import com.example.squarechatmobile.push.SquareChatMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** World, login, register, password reset, session restore and push registration through MainActivity, the three logouts as AppRoot runs them, all against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same file and keys SessionStore writes, read directly to see what was stored.
     */
    private val session = context.getSharedPreferences("squarechat_session", Context.MODE_PRIVATE)
    /**
     * The push registration prefs, read by key for the last registered username, the cached token
     * and the permission-prompt flag.
     */
    private val push = context.getSharedPreferences("squarechat_push_prefs", Context.MODE_PRIVATE)
    private val auth = AuthRepository()

    /**
     * Counts matching nodes without asserting, so waitUntil can poll it until the text appears.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Scrolling first lets the test reach fields and buttons below the visible part of a scrolling
     * form.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Replacement overwrites the field's whole text, so typing into a field again drops its old
     * value.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    @After
    fun closeActivities() = launched.forEach { it.close() }

    /**
     * Picks the world on the first screen, then waits for the login button in that language.
     */
    private fun start(worldButton: String = "Nederlands") = launch().also {
        compose.onNodeWithText(worldButton).performClick()
        waitFor(if (worldButton == "English") "Log in" else "Inloggen")
    }
    /**
     * Logs in through the repository with world "nl"; a failed login breaks the cast and fails the
     * test.
     */
    private fun logIn(name: String, password: String): SessionData = runBlocking {
        val data = (auth.login(name, password, "nl") as AuthCallResult.Success).data
        SessionData(data.username, data.token, data.world, data.audience, data.role)
    }
    /**
     * Requests a code for the account's mail address, reads it from the stub's mailbox and
     * registers with it.
     */
    private fun register(name: String, password: String) = runBlocking {
        val mail = "$name@squarechat.test"
        auth.sendEmailCode(mail, "nl")
        val code = StubServer.mailCode(mail)
        assertTrue(auth.register(name, mail, password, "01-02-1990", "m", false, code, "nl") is AuthCallResult.Success)
    }

    @Test
    fun worldChoiceIsStoredAndTextsFollowIt() {
        start("English")
        // The world is stored before any login.
        assertEquals("en", session.getString("world", null))
        // Switching to NL must change the texts and the stored world.
        compose.onNodeWithText("NL").performClick()
        waitFor("Wachtwoord vergeten?")
        assertEquals("nl", session.getString("world", null))
    }

    @Test
    fun loginRefusesEmptyFieldsShowsServerErrorsAndConfirmsBirthdate() {
        start()
        // Clicking with both fields empty shows the fill-in message.
        click("Inloggen")
        waitFor("Vul alle velden in.")
        type("Gebruikersnaam", "carla")
        type("Wachtwoord", "fout")
        click("Inloggen")
        waitFor("Onjuiste gebruikersnaam of wachtwoord.")
        type("Wachtwoord", "carla-pass")
        click("Inloggen")
        // The right password alone does not log this account in; the server first asks for the
        // birthdate, and a wrong date is refused before the right one succeeds.
        waitFor("Bevestig je geboortedatum om in te loggen.")
        type("Geboortedatum (dd-mm-jjjj)", "01-01-1990")
        click("Inloggen")
        waitFor("Geboortedatum klopt niet.")
        type("Geboortedatum (dd-mm-jjjj)", "10-10-1988")
        click("Inloggen")
        // Success shows as the stored username together with the login form no longer being on
        // screen.
        compose.waitUntil(10_000) { session.getString("username", null) == "carla" && !shown("Gebruikersnaam") }
        assertTrue(session.getString("token", null)!!.isNotBlank())
    }

    @Test
    fun registerWithEmailCode() {
        start()
        click("Account aanmaken")
        type("Gebruikersnaam", "authnieuw")
        type("E-mailadres", "authnieuw@squarechat.test")
        type("Wachtwoord", "nieuw-pass")
        type("Geboortedatum (dd-mm-jjjj)", "01-02-1990")
        click("Vrouw")
        click("Code versturen")
        waitFor("Code verstuurd naar authnieuw@squarechat.test.")
        type("E-mailcode", StubServer.mailCode("authnieuw@squarechat.test"))
        click("Registreren")
        waitFor("Account aangemaakt. Je kunt nu inloggen.")
    }

    @Test
    fun passwordResetRequestThenConfirm() {
        // The account is registered through the API first, so the reset can use its known mail
        // address.
        register("authreset", "oud-pass")
        start()
        click("Wachtwoord vergeten?")
        type("Gebruikersnaam of e-mailadres", "authreset")
        click("Code versturen")
        waitFor("Er is een code naar je e-mailadres gestuurd.")
        type("Code", StubServer.mailCode("authreset@squarechat.test"))
        type("Nieuw wachtwoord", "ander-pass")
        click("Wachtwoord wijzigen")
        waitFor("Wachtwoord gewijzigd. Log opnieuw in.")
    }

    @Test
    fun storedSessionOpensLobbyWithoutLogin() {
        // The stored session asks for the English world, so the restore must route to lobby/en.
        val tim = logIn("tim", "tim-pass").copy(world = "en")
        runBlocking { SessionStore(context).saveSession(tim) }
        // Clearing the log leaves only lines from this launch to match the route change.
        ShadowLog.clear()
        launch()
        compose.waitUntil(10_000) {
            // The route change is found in the log lines under the tag SC_VIDEO.
            ShadowLog.getLogsForTag("SC_VIDEO").any { it.msg.contains("from=home to=lobby/en") }
        }
        assertEquals(tim.token, session.getString("token", null))
    }

    @Test
    fun loginRegistersPushAsksPermissionOnceAndCachesNewToken() {
        val first = start()
        type("Gebruikersnaam", "tim")
        type("Wachtwoord", "tim-pass")
        click("Inloggen")
        // After the login, the push sync records the username as registered.
        compose.waitUntil(10_000) { push.getString("last_registered_username", null) == "tim" }
        // The first login asks for the notification permission and sets the prompted flag.
        first.onActivity { activity ->
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        assertTrue(push.getBoolean("notification_permission_prompted", false))

        // A new token is cached and clears the registered username, so the next sync registers
        // again.
        Robolectric.setupService(SquareChatMessagingService::class.java).onNewToken("nieuw-token")
        assertEquals("nieuw-token", push.getString("cached_push_token", null))
        assertNull(push.getString("last_registered_username", null))

        // The second launch restores the session and registers the cached token; because the flag
        // is set, no permission is requested.
        val second = launch()
        compose.waitUntil(10_000) { push.getString("last_registered_username", null) == "tim" }
        second.onActivity { activity -> assertNull(shadowOf(activity).lastRequestedPermission) }
    }

    @Test
    fun logoutsUnregisterPushClearSessionAndReturnToAuth() = runBlocking {
        // These hold the same state AppRoot keeps, so each logout can be run here and its effects
        // checked.
        val store = SessionStore(context)
        val pushRepository = PushRegistrationRepository(context, FirebasePushGateway(context))
        val snapshot = mutableStateOf<SessionData?>(null)
        val restoring = mutableStateOf(false)
        val roomId = mutableStateOf<String?>(null)
        // List(3) creates three separate states, which destructuring names.
        val (nameNl, nameEn, route) = List(3) { mutableStateOf("") }
        val inProgress = mutableStateOf(false)
        // Logs tim in (stored, push registered, in a room), runs the logout and checks where it ends.
        suspend fun check(expectedRoute: String, toast: String?, registered: String?, logout: suspend (SessionData) -> Unit) {
            // Each round starts from a fresh login that is stored, registered for push and in a
            // room, so all three logouts begin from the same state.
            val tim = logIn("tim", "tim-pass")
            store.saveSession(tim)
            pushRepository.syncLoggedInUser("tim", tim.token!!, "nl")
            assertEquals("tim", push.getString("last_registered_username", null))
            snapshot.value = tim
            roomId.value = "nl-lounge"
            inProgress.value = true
            logout(tim)
            // Only the world "nl" survives each logout, even when the screen was English, because
            // clearing the session keeps the stored world.
            assertEquals(SessionData(null, null, "nl", null, null), store.readSession())
            // The route follows the screen's world, and the room and in-progress flag are reset.
            assertEquals(listOf(expectedRoute, null, false), listOf(route.value, roomId.value, inProgress.value))
            assertEquals(registered, push.getString("last_registered_username", null))
            toast?.let { assertEquals(it, ShadowToast.getTextOfLatestToast()) }
        }

        // A normal logout unregisters push, shows the toast, and routes the Dutch lobby to
        // auth/nl.
        check("auth/nl", "Uitgelogd.", null) {
            logoutCurrentSession(it, pushRepository, store, Screen.Lobby(World.NL), context, snapshot, restoring, roomId, nameNl, nameEn, route, inProgress)
        }
        // The logout also empties the session snapshot.
        assertNull(snapshot.value)
        // Forced: a newer login of tim, so the server no longer accepts this session (nor its unregister).
        check("auth/en", "Niet ingelogd.", "tim") {
            logIn("tim", "tim-pass")
            AppRootLogoutWithMessage(
                it, pushRepository, store, Screen.Lobby(World.EN), "Niet ingelogd.", context, snapshot, restoring,
                roomId, nameNl, nameEn, route, inProgress
            )()
        }
        assertNull(snapshot.value)
        // A logout from a room screen unregisters push; no toast is checked.
        check("auth/nl", null, null) {
            AppRootLogout(it, pushRepository, store, Screen.Room(World.NL), context, roomId, nameNl, nameEn, route, inProgress)()
        }
    }
}
