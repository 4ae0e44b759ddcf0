/*
 * Drives AuthRepository, PushRegistrationRepository and SessionStore and pins what each returns
 * for given inputs. The repository test reuses one FakeAuthApi and swaps its answer between calls,
 * so each step sees only the answer set just before it. The push test takes a real token from the
 * stub server started in init. It then reads and edits the push preferences directly to move the
 * skip window. The store test runs in order, each read checking what the writes before it left
 * behind.
 */
package com.example.squarechatmobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.PushSyncResult
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.network.ApiMessageResponse
import com.example.squarechatmobile.network.AuthApi
import com.example.squarechatmobile.network.LoginRequest
import com.example.squarechatmobile.network.LoginResponse
import com.example.squarechatmobile.network.RegisterRequest
import com.example.squarechatmobile.network.RequestPasswordResetRequest
import com.example.squarechatmobile.network.ResetPasswordRequest
import com.example.squarechatmobile.network.SendEmailCodeRequest
import com.example.squarechatmobile.push.PushGateway
import com.example.squarechatmobile.push.PushGatewayTokenResult
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The rules login, register, reset, restore and push registration rest on: AuthRepository's results, the push registration's skip window, SessionStore. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /**
     * Runs once per test instance, before any test here needs the server, since Robolectric builds
     * a new instance for each test.
     */
    init {
        StubServer.start()
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Answers every call with [answer]; keeps the last login request. */
    private class FakeAuthApi(val answer: () -> Response<*>) : AuthApi {
        // Stays null until a login call returns; it is not cleared between calls.
        var lastLogin: LoginRequest? = null

        // The cast is unchecked, so the test must set an answer whose body type fits the method it
        // calls next.
        @Suppress("UNCHECKED_CAST")
        private fun <T> next() = answer() as Response<T>
        // The request is recorded only after answer() returns, so a throwing answer leaves
        // lastLogin at the earlier request.
        override suspend fun login(request: LoginRequest): Response<LoginResponse> = next<LoginResponse>().also { lastLogin = request }
        override suspend fun register(request: RegisterRequest) = next<ApiMessageResponse>()
        override suspend fun sendEmailCode(request: SendEmailCodeRequest) = next<ApiMessageResponse>()
        override suspend fun requestPasswordReset(request: RequestPasswordResetRequest) = next<ApiMessageResponse>()
        override suspend fun resetPassword(request: ResetPasswordRequest) = next<ApiMessageResponse>()
    }

    @Test
    fun authRepositoryReadsSuccessFlagErrorBodyAndFailures() = runBlocking {
        var answer: () -> Response<*> = { Response.success(LoginResponse(success = true, token = "t")) }
        // The lambda reads the var answer on each call, so reassigning answer below changes what
        // every later API call gets.
        val api = FakeAuthApi { answer() }
        val repository = AuthRepository(api)
        // "EN" reaches the API as "en", and a blank birthdate is sent as null, as the next
        // assertion shows.
        assertTrue(repository.login("tim", "p", "EN", "  ") is AuthCallResult.Success)
        assertEquals(LoginRequest("tim", "p", "en", null), api.lastLogin)

        answer = { Response.success(ApiMessageResponse(success = false, message = "Nee.")) }
        // A 200 reply with success=false is still an Error, carrying the server's message and the
        // 200 status.
        assertEquals(AuthCallResult.Error("Nee.", 200), repository.sendEmailCode("a@b.nl", "nl"))
        answer = { Response.success(ApiMessageResponse()) }
        // An empty body has no message, so the Error falls back to a fixed text but keeps status
        // 200.
        assertEquals(AuthCallResult.Error("Onbekende serverfout.", 200), repository.requestPasswordReset("tim", "nl"))

        answer = {
            Response.error<Any>(403, """{"message":"Klopt niet.","needsBirthdateConfirmation":true,"birthdateError":"Klopt niet."}""".toResponseBody())
        }
        // A non-2xx JSON body is read for the message, and also for the birthdate-confirmation
        // flag and its error, next to the 403 code.
        assertEquals(AuthCallResult.Error("Klopt niet.", 403, true, "Klopt niet."), repository.login("carla", "p", "nl", "1-1-1990"))
        answer = { Response.error<Any>(502, "<html>".toResponseBody()) }
        // A body that is not JSON yields a generic text built from the status, here 502.
        assertEquals(AuthCallResult.Error("Serverfout (502).", 502), repository.login("tim", "p", "nl"))

        answer = { throw SocketTimeoutException() }
        // Thrown exceptions produce an Error with no status code; a timeout has its own text.
        assertEquals(AuthCallResult.Error("Timeout bij verbinden met de server. Probeer het opnieuw."), repository.login("tim", "p", "nl"))
        answer = { throw IOException() }
        // Any other IOException maps to the connection text, here through resetPassword.
        assertEquals(
            AuthCallResult.Error("Kan geen verbinding maken met SquareChat. Controleer je internetverbinding."),
            repository.resetPassword("tim", "1", "nieuw-pass", "nl")
        )
    }

    @Test
    fun pushSyncSkipsAnUnchangedRegistrationForAMinuteAndStoresIt() = runBlocking {
        // Relies on the stub server accepting the user's "<name>-pass" password; a failed login
        // makes the cast throw.
        val token = (AuthRepository().login("tim", "tim-pass", "nl") as AuthCallResult.Success).data.token!!
        // A fixed gateway that always hands out "push-1", so only the world, the time and cached
        // tokens change between syncs.
        val gateway = object : PushGateway {
            override val providerId = "fcm"
            override suspend fun getPushToken() = PushGatewayTokenResult.Success("push-1")
        }
        val repository = PushRegistrationRepository(context, gateway)
        val prefs = context.getSharedPreferences("squarechat_push_prefs", Context.MODE_PRIVATE)
        // Every sync uses the same user and real token; only the world varies.
        suspend fun sync(world: String = "nl") = repository.syncLoggedInUser("tim", token, world)

        // A token the server rejects gives an Error and stores nothing, so the next sync still
        // counts as the first.
        assertEquals(PushSyncResult.Error("Niet ingelogd."), repository.syncLoggedInUser("tim", "geen-sessie", "nl"))
        assertEquals(PushSyncResult.Registered, sync())
        assertEquals("tim", prefs.getString("last_registered_username", null))
        // The same user, world and token inside the window are skipped without a new registration.
        assertEquals(PushSyncResult.AlreadyRegistered, sync())
        // Changing the world from nl to en registers again even inside the window.
        assertEquals(PushSyncResult.Registered, sync("en"))
        // Moving the last sync 61 000 ms back puts it just past a one-minute window, so the same
        // en sync registers again.
        prefs.edit().putLong("last_successful_sync_at", System.currentTimeMillis() - 61_000).commit()
        assertEquals(PushSyncResult.Registered, sync("en"))

        // A new token from the push service drops the stored registration, so the next sync sends it.
        repository.cacheIncomingToken(" FCM ", "push-2")
        assertEquals(PushSyncResult.Registered, sync("en"))

        // Unregistering reports true and also clears the stored username.
        assertTrue(repository.unregisterLoggedInUser("tim", token))
        assertNull(prefs.getString("last_registered_username", null))
    }

    @Test
    fun sessionStoreKeepsTheWorldApartFromTheCredentials() = runBlocking {
        val store = SessionStore(context)
        // An empty store reads as null, not as an empty session.
        assertNull(store.readSession())
        store.updateWorld("en")
        // Setting only the world gives a session whose other four fields are null.
        assertEquals(SessionData(null, null, "en", null, null), store.readSession())
        val tim = SessionData("tim", "tok", "nl", "teen", "user")
        store.saveSession(tim)
        assertEquals(tim, store.readSession())
        // Saving a null role removes the stored role instead of keeping "user".
        store.saveSession(tim.copy(role = null))
        assertNull(store.readSession()!!.role)
        store.clearSession()
        // Clearing drops the credentials but keeps the world "nl" from the last save.
        assertEquals(SessionData(null, null, "nl", null, null), store.readSession())
    }
}
