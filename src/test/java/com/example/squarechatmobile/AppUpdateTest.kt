/*
 * Robolectric tests of the app update flow. The first test runs a mandatory update through
 * MainActivity against a stub server seeded with a newer release. The second checks
 * UpdateChecker's acceptance rules against an in-process HTTP server whose manifest each check
 * rewrites. The third checks downloadAppUpdate's Wi-Fi gate and the APK deletion in downloadApk.
 */
package com.example.squarechatmobile

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.squarechatmobile.data.ApkDownloadResult
import com.example.squarechatmobile.data.UpdateCheckResult
import com.example.squarechatmobile.data.UpdateChecker
import com.example.squarechatmobile.data.UpdateFetchResult
import com.example.squarechatmobile.data.UpdateRepository
import com.example.squarechatmobile.network.ApiClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Runs for each test instance, which JUnit creates once per test method, so the shared stub
     * server is started before any test body uses it.
     */
    init {
        StubServer.start()
    }

    /**
     * The empty rule attaches to whatever activity the test launches itself through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun mandatoryUpdateAtStartIsDownloadedWithoutWifiAndHandedToTheInstaller() {
        // Copies the stub's seed with an extra mandatory release, 2.0.16 with version code 20018,
        // so that a separate stub process serves that release.
        val seed = File.createTempFile("seed-update", ".json").apply { deleteOnExit() }
        seed.writeText(
            JSONObject(File("stubs/server/seed.json").readText())
                .put("release", JSONObject().put("versionCode", 20018).put("versionName", "2.0.16").put("mandatory", true))
                .toString()
        )
        // startWithSeed gives a separate server process and its address; the process is destroyed
        // in finally.
        val (process, address) = StubServer.startWithSeed(seed)
        // ApiClient keeps the address it first sees for the whole JVM: let it see the shared server.
        ApiClient.authApi
        // setProperty returns the previous value, kept in shared and restored in finally, while
        // serverAddress sends later requests to the seeded server.
        val shared = System.setProperty("squarechat.server", address)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // Waits up to 10 seconds for the dialog line that names the new version and its
                // code.
                compose.waitUntil(timeoutMillis = 10_000) {
                    compose.onAllNodesWithText("Nieuwe versie: 2.0.16 (20018)").fetchSemanticsNodes().isNotEmpty()
                }
                compose.onNodeWithText("Deze update is verplicht.").assertExists()
                // A mandatory update offers no Later button.
                compose.onNodeWithText("Later").assertDoesNotExist()
                Espresso.pressBack() // a mandatory update stays
                compose.onNodeWithText("Downloaden").performClick()
                // No Wi-Fi is set up in this test, so reaching Installeren shows that a mandatory
                // download runs without it.
                compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithText("Installeren").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Installeren").performClick()
                // Robolectric records started activities instead of launching them, and
                // nextStartedActivity hands back the installer intent.
                val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("application/vnd.android.package-archive", intent.type)
                // The APK is offered through the app's FileProvider, and its last path segment is
                // the file name downloadApk gives it.
                assertEquals("com.example.squarechatmobile.fileprovider", intent.data!!.authority)
                assertEquals("squarechat-20018.apk", intent.data!!.lastPathSegment)
                // The read grant lets the installer open the content URI.
                assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                assertTrue(File(context.cacheDir, "updates/squarechat-20018.apk").isFile)
            }
        } finally {
            System.setProperty("squarechat.server", shared)
            process.destroy()
        }
    }

    @Test
    fun checkerRejectsForeignAppAndChannelRaisesMandatoryAndNeedsHigherVersion() {
        // The handler sends whatever manifest holds when a request arrives, so each check rewrites
        // it just before its call.
        var manifest = ""
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = manifest.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Builds the baseline manifest and then applies each override, e.g. "versionCode" to 20017
        // replaces 20018.
        fun check(vararg changes: Pair<String, Any?>): UpdateCheckResult {
            val json = JSONObject()
                .put("appId", "com.example.squarechatmobile").put("channel", "Stable").put("versionCode", 20018)
                .put("versionName", "2.0.16").put("mandatory", false).put("apkUrl", "app.apk").put("sha256", "ab")
            changes.forEach { (key, value) -> json.put(key, value) }
            manifest = json.toString()
            return runBlocking { UpdateChecker(context).check("http://127.0.0.1:${server.address.port}/latest.json") }
        }
        try {
            // The baseline is offered: 20018 is above the installed 20017, and the manifest's
            // mandatory flag stays false.
            val offered = check() as UpdateCheckResult.UpdateAvailable
            assertEquals(20017L, offered.installedVersionCode)
            assertFalse(offered.manifest.mandatory)
            // A minimum supported version of 20020, above the installed 20017, makes the update
            // mandatory even though the manifest says false.
            assertTrue((check("minSupportedVersionCode" to 20020) as UpdateCheckResult.UpdateAvailable).manifest.mandatory)
            // A minimum of 20017 does not exceed the installed version, so here the mandatory flag
            // comes from the manifest.
            assertTrue((check("minSupportedVersionCode" to 20017, "mandatory" to true) as UpdateCheckResult.UpdateAvailable).manifest.mandatory)
            // A manifest for another app id, or for the channel "beta" instead of "Stable", is
            // reported as an error.
            assertTrue(check("appId" to "com.example.other") is UpdateCheckResult.Error)
            assertTrue(check("channel" to "beta") is UpdateCheckResult.Error)
            // An equal or lower version is up to date, and a higher minimum does not turn a lower
            // version into an offer.
            assertTrue(check("versionCode" to 20017) is UpdateCheckResult.UpToDate)
            assertTrue(check("versionCode" to 20016, "minSupportedVersionCode" to 20020) is UpdateCheckResult.UpToDate)
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun optionalDownloadNeedsWifiAndAWrongChecksumDeletesTheApk() = runBlocking {
        val repository = UpdateRepository()
        // Takes the stub server's default manifest, so info names the APK the stub serves and its
        // checksum.
        val info = (repository.fetchLatestManifest("${StubServer.url}/mobile/android/latest.json") as UpdateFetchResult.Success).info
        val apk = File(context.cacheDir, "updates/squarechat-${info.versionCode}.apk")
        // A plain holder: snapshot state written outside a composition, after an earlier test ran
        // Compose, leaves later Compose tests never idle.
        val dialogState = object : MutableState<AppUpdateDialogState?> {
            // The value is a plain field, so writes here touch no Compose snapshot state.
            override var value: AppUpdateDialogState? = null
            override fun component1() = value
            override fun component2(): (AppUpdateDialogState?) -> Unit = { value = it }
        }

        // Without Wi-Fi on the active network, downloadAppUpdate refuses with the English message,
        // and no APK is written.
        downloadAppUpdate(AppUpdateDialogState(info), repository, context, World.EN, dialogState)
        assertEquals("Downloading is allowed on Wi-Fi only.", dialogState.value!!.errorMessage)
        assertFalse(apk.exists())

        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a Wi-Fi transport, so isWifiConnected returns true for the
        // second attempt.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        // A fresh dialog state, so the earlier error does not carry over.
        downloadAppUpdate(AppUpdateDialogState(info), repository, context, World.EN, dialogState)
        assertTrue(dialogState.value!!.isDownloaded)
        assertEquals(apk.absolutePath, dialogState.value!!.apkPath)
        assertTrue(apk.isFile)

        val wrong = repository.downloadApk(context, info.copy(sha256 = "0".repeat(64)))
        assertTrue(wrong is ApkDownloadResult.Error)
        // downloadApk writes to the same cache path as the step before, so its delete on error
        // also removes the APK saved there.
        assertFalse(apk.exists())
    }
}
