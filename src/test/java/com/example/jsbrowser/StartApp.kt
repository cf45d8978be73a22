/*
 * Builds MainActivity with Robolectric's native graphics on a fixed 411×820 dp screen and draws
 * the window's root view into an ARGB bitmap of the same size. It saves the bitmap as a PNG under
 * target, then prints the file path and the URL the WebView was asked to load. It asserts nothing.
 */
package com.example.jsbrowser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app as Android would and draws its window into target/screenshot.png. Not a test:
 * run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window.decorView
        // createBitmap throws if the width or height is zero, so this depends on setup() having
        // laid out the window.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").absoluteFile
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        println("Loaded URL: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
    }
}
