/*
 * Launches MainActivity under Robolectric and prints what its first screen shows. It waits a fixed
 * time plus until Compose is idle, then walks the unmerged semantics tree depth first and collects
 * each node's text, putting editable field contents in brackets. Finally it draws the window's
 * decor view into a bitmap and writes it as a PNG.
 */
package com.example.squarechatmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stub server, runs MainActivity under Robolectric against
 * it, prints the texts of the first screen and saves a PNG of it (target/start-screen.png). Not
 * part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule, because ActivityScenario launches the activity. The rule is only used to wait
     * for idle and to read the semantics tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // This must run before the launch, so the squarechat.server property already points at the
        // stub when the app reads its addresses.
        println("Stub server: ${StubServer.start()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(1_500)
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            val texts = mutableListOf<String>()
            fun collect(node: androidx.compose.ui.semantics.SemanticsNode) {
                // One node's Text can hold several strings. An empty field prints as "[]", so
                // fields stand out from labels.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::collect)
            }
            collect(root)
            println("The screen shows:")
            texts.forEach { println("  $it") }
            // The path is relative to the JVM's working directory. If the target folder is
            // missing, outputStream throws FileNotFoundException.
            val png = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap throws IllegalArgumentException if the decor view has not been laid
                // out yet and its width or height is 0.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value 100 is ignored.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
