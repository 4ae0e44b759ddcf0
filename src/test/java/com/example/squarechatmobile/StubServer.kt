package com.example.squarechatmobile

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the app's stub server (stubs/server) once for the whole test JVM and points every server
 * address of the app at it through the "squarechat.server" setting. MAIL lines (the codes a real
 * server would e-mail) are kept for mailCode.
 */
object StubServer {
    private val mail = LinkedBlockingQueue<String>()

    val url: String by lazy {
        val process = ProcessBuilder("node", "server.js")
            .directory(File("stubs/server"))
            .redirectError(File("target/stub-server.log"))
            .apply { environment()["PORT"] = "0" }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine() ?: error("stub server did not start, see target/stub-server.log")
        val port = first.substringAfter("port=").trim()
        Thread { lines.lineSequence().forEach { if (it.startsWith("MAIL ")) mail.put(it) } }
            .apply { isDaemon = true }.start()
        "http://127.0.0.1:$port".also { System.setProperty("squarechat.server", it) }
    }

    fun start(): String = url

    /**
     * The last code mailed to this address, waiting up to 10 s for it.
     */
    fun mailCode(email: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val line = mail.poll(200, TimeUnit.MILLISECONDS) ?: continue
            if (line.contains("to=$email ")) return line.substringAfter("code=").trim()
        }
        error("no mail to $email")
    }
}
