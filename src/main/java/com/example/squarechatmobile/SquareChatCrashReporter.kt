package com.example.squarechatmobile

import android.content.Context
import android.os.Build
import com.example.squarechatmobile.network.serverAddress
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps the last uncaught crash in a file in filesDir so the next start can show it and send it to
 * the server.
 */
object SquareChatCrashReporter {
    private const val CRASH_FILE_NAME = "last_crash.txt"

    /**
     * Saves the crash first, then hands the throwable on to the handler that was there before, so
     * the platform still ends the process as usual.
     */
    private class CrashHandler(
        private val appContext: Context,
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                val trace = StringWriter().also { writer ->
                    PrintWriter(writer).use { throwable.printStackTrace(it) }
                }.toString()
                crashFile(appContext).writeText("Thread: ${thread.name}\n$trace", Charsets.UTF_8)
            } catch (_: Throwable) {
                // Saving must never hide the original crash.
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Safe to call on every onCreate: an earlier install of this handler is replaced, not chained.
     */
    fun install(context: Context) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        val previous = if (current is CrashHandler) current.previous else current
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(context.applicationContext, previous))
    }

    /**
     * The saved crash text, or null when there is none (or it is blank).
     */
    fun readLastCrash(context: Context): String? {
        return try {
            val file = crashFile(context.applicationContext)
            if (!file.isFile) null else file.readText(Charsets.UTF_8).takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun clearLastCrash(context: Context) {
        try {
            crashFile(context.applicationContext).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Posts the report as JSON; the server answers {success, id, message}.
     */
    suspend fun uploadCrashReport(report: String): CrashReportUploadResult = withContext(Dispatchers.IO) {
        try {
            val url = URL(serverAddress("https://www.appserver.example/api/mobile/crash-reports"))
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-SquareChat-Client", "android")
                setRequestProperty("X-SquareChat-App-Version-Code", "20017")
                setRequestProperty("X-SquareChat-App-Version-Name", "2.0.15")
            }
            try {
                val body = JSONObject().apply {
                    put("report", report)
                    put("appVersionCode", 20017)
                    put("appVersionName", "2.0.15")
                    put("device", "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.SDK_INT})".trim())
                }
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val json = runCatching { JSONObject(responseText) }.getOrNull()
                if (code in 200..299 && json?.optBoolean("success", false) == true) {
                    CrashReportUploadResult.Success(
                        id = json.optString("id").trim().takeIf { it.isNotBlank() && it != "null" }
                    )
                } else {
                    val message = json?.optString("message")?.trim().orEmpty()
                    CrashReportUploadResult.Error(message.ifBlank { "Crashrapport versturen mislukt (HTTP $code)." })
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            CrashReportUploadResult.Error(e.message?.takeIf { it.isNotBlank() } ?: "Crashrapport versturen mislukt.")
        }
    }

    private fun crashFile(context: Context): File = File(context.filesDir, CRASH_FILE_NAME)
}
