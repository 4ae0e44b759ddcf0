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
        launch(null, "target/stub-server.log").second.also { System.setProperty("squarechat.server", it) }
    }

    fun start(): String = url

    /**
     * Starts another stub server on the given seed file (STUB_SEED), for a test that needs other
     * seed data than the shared server's; returns its process (the caller destroys it) and address.
     */
    fun startWithSeed(seed: File): Pair<Process, String> = launch(seed, "target/stub-server-${seed.name}.log")

    private fun launch(seed: File?, log: String): Pair<Process, String> {
        val process = ProcessBuilder("node", "server.js")
            .directory(File("stubs/server"))
            .redirectError(File(log))
            .apply { environment()["PORT"] = "0" }
            .apply { if (seed != null) environment()["STUB_SEED"] = seed.absolutePath }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine() ?: error("stub server did not start, see $log")
        val port = first.substringAfter("port=").trim()
        Thread { lines.lineSequence().forEach { if (it.startsWith("MAIL ")) mail.put(it) } }
            .apply { isDaemon = true }.start()
        return process to "http://127.0.0.1:$port"
    }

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
