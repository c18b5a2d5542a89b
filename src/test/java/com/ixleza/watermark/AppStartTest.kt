/*
 * The app's start (jobs J1, J14), and the README's start command: launches MainActivity under
 * Robolectric with native graphics at a phone's screen size and writes a PixelCopy of its window
 * to target/screen.png. Below the tests: helpers that the test classes share.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A phone's screen, so that the editor shows as a user sees it. */
    @Config(qualifiers = "w393dp-h851dp-xxhdpi")
    @Test fun startsOnTheDemoPreviewWithItsBadge() {
        rule.onNodeWithText("Save").assertExists()
        assertTrue(EditorState.isDemo)
        val shot = screenshot(rule.activity)
        val out = File("target/screen.png").absoluteFile
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $out")
        val badge = WatermarkRenderer.lastWatermarkRect
        assertTrue("badge drawn: $badge", badge.width() > 0)
    }
}

@RunWith(AndroidJUnit4::class)
class CrashReportTest {
    @Test fun aCrashSavedLastRunIsShownAtStart() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        File(ctx.getDir("crash", Context.MODE_PRIVATE), "last.txt").writeText("=== crash 1 ===\njava.lang.IllegalStateException: boom\n")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("IllegalStateException: boom"))
        // It is reported once: the next start shows no toast.
        ShadowToast.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}

/** A PixelCopy of the activity's window (ui-test's captureToImage does not work here). */
fun screenshot(act: android.app.Activity): Bitmap {
    val root = act.window.decorView
    val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(act.window, shot, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(PixelCopy.SUCCESS, result)
    return shot
}

/** Polls [done] while real and looper time pass; false on timeout. */
fun waitFor(ms: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return true
}

/** Two colours within 24 in each of red, green and blue. */
fun near(a: Int, b: Int) = (0..16 step 8).all { abs((a shr it and 0xFF) - (b shr it and 0xFF)) < 24 }
