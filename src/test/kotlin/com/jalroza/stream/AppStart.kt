/*
 * Starts StubServer, builds MainActivity through the full Robolectric lifecycle and drains the
 * main looper. It then walks the decor view tree to print every visible, non-blank text and draws
 * the same tree into a PNG file.
 */
package com.jalroza.stream

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer

/** The README's start command: starts the stand-in servers, launches MainActivity under Robolectric, prints its texts, saves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        StubServer.ensureStarted()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs main-thread work that setup posted, so that work is on screen before the texts are
        // printed and the picture is drawn.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        texts(root).forEach { println("screen: $it") }
        // The bitmap is sized from the laid-out decor view. At xxhdpi (factor 3), the 411dp-wide
        // screen gives a width of about 1233 px; NATIVE graphics mode makes draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // outputStream does not create the target directory, so it must already exist under the
        // working directory or the write throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, so this check comes first; an EditText
     * is a TextView and is printed too.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
