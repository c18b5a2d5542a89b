/*
 * The log panel, the cache clean and the export benchmark through the editor screen (jobs J11,
 * J12, J13), run on the media stand-ins.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.stubs.MediaStandIns
import com.ixleza.watermark.stubs.VideoContainer
import com.ixleza.watermark.ui.fmtMb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class LogCleanBenchTest {
    /**
     * Launches MainActivity under the Compose test rule; every helper below reaches the activity,
     * its views and its toasts through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so each use reads the rule's current activity.
     */
    private val act get() = rule.activity
    /**
     * The log file the test expects DebugLog and the preview to append to; assertions read it
     * straight from disk instead of going through the UI.
     */
    private val log get() = File(act.filesDir, "logs/app.log")
    /**
     * Latest Robolectric toast text, or an empty string before any toast, so waitUntil conditions
     * can compare strings without null checks.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast().orEmpty()

    /** The loaded video and the auto clean switch are process-wide: leave the demo with auto clean on. */
    @After fun reset() {
        // clearMotion drops the loaded video, and isDemo = true puts the editor back on its demo
        // source, so the next test does not start from this test's video.
        EditorState.clearMotion(); EditorState.previewBitmap = null; EditorState.sourceUri = null; EditorState.isDemo = true
        EditorState.params.autoClean = true
    }

    @Test fun logPanelShowsExportsAndDeletesTheLog() {
        // A nanoTime suffix makes the tag unique, so lines that earlier tests left in the same log
        // cannot satisfy the counts below.
        val tag = "Probe${System.nanoTime()}"
        // Three calls inside one 60_000 window; the next assertion expects only the first one to
        // reach the log.
        repeat(3) { DebugLog.throttleLog(tag, "once", 60_000) }
        assertEquals(1, log.readLines().count { tag in it })
        // Using the app: the preview logs the text it draws.
        EditorState.params.model = tag
        // Each pass bumps and screenshots the preview, which redraws it, until the log holds the
        // model text; the write can lag behind the draw, hence the loop.
        waitUntil { act.bump(); screenshot(act); log.readText().contains("model=\"$tag\"") }
        // The last matching line is taken because several redraws may each log the same text.
        val line = log.readLines().last { "model=\"$tag\"" in it }

        settings(); tap("Logs")
        rule.onNodeWithText(line, substring = true).assertExists()
        tap("Export to Download")
        // The exported file's display name is read from the toast; the query below finds the
        // Downloads row by that name and reads the file at its DATA path.
        val name = toast.substringAfter("Log exported to Download/")
        act.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DATA), "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null)!!.use {
            assertTrue("no Download row $name", it.moveToFirst())
            assertTrue(File(it.getString(0)).readText().contains(line))
        }
        // A successful export closes the panel, so its button is gone.
        rule.onNodeWithText("Export to Download").assertDoesNotExist()

        // Download cannot be written: the failure shows and the panel stays.
        File(act.filesDir, "media/Download").apply { deleteRecursively(); writeText("") }
        // The panel is reopened because the successful export closed it.
        tap("Logs")
        tap("Export to Download")
        // The failure toast is expected, and the panel stays open, so Delete logs can be tapped
        // without reopening it.
        assertEquals("日志导出失败，请检查存储空间", toast)
        tap("Delete logs")
        // Only app.log exists at this point, hence the count of 1.
        assertEquals("Deleted 1 log files", toast)
        rule.onNodeWithText("Delete logs").assertDoesNotExist()
        assertFalse(log.exists())
    }

    @Test fun cleanFreesTheTempFilesAndAutoCleanRunsAfterAnExport() {
        MediaStandIns.install()
        val video = File(act.filesDir, "in.mp4")
        // Noise frames: the stand-in codecs deflate samples, and noise keeps the export files large.
        VideoContainer.fromBitmaps(video, List(8) { i -> Random(i).let { r -> Bitmap.createBitmap(IntArray(320 * 240) { r.nextInt() or Color.BLACK }, 320, 240, Bitmap.Config.ARGB_8888) } })
        rule.onNodeWithText("Video").performClick()
        // Answers the chooser that the Video button started with the file's URI, as a picker
        // would.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        waitUntil { toast == "Video loaded" }

        // With auto clean off, the first export leaves its lgw_export_ files in the cache for
        // Clean to find.
        EditorState.params.autoClean = false
        export()
        // The bench_gpu_ file and the file under share/ match temps(); keep.bin matches none of
        // its rules and must survive Clean.
        File(act.cacheDir, "bench_gpu_1.mp4").writeBytes(ByteArray(1000))
        File(act.cacheDir, "share").mkdirs(); File(act.cacheDir, "share/liquidglass_p.lgp.json").writeText("{}")
        val keep = File(act.cacheDir, "keep.bin").apply { writeBytes(ByteArray(10)) }
        val temps = temps()
        assertTrue(temps.toString(), temps.any { it.name.startsWith("lgw_export_") })
        // The size is summed before cleaning; the expected toast formats this same sum with fmtMb.
        val size = temps.sumOf { it.length() }
        assertTrue(size > 100_000)
        rule.onNodeWithText("Clean").performClick()
        waitUntil { toast.startsWith("Freed") }
        assertEquals(act.getString(R.string.clean_done, fmtMb(size)), toast)
        assertTrue(temps().isEmpty() && keep.exists())
        rule.onNodeWithText("Clean").performClick()
        // A second Clean with nothing left to delete must report fmtMb(0).
        waitUntil { toast == act.getString(R.string.clean_done, fmtMb(0)) }

        EditorState.params.autoClean = true
        export()
        // With auto clean on, the export's own temp files are gone by the time the export helper
        // returns.
        assertEquals(emptyList<File>(), temps())
    }

    @Test fun benchmarkWritesACsvRowPerPath() {
        MediaStandIns.install()
        settings()
        // A locale whose decimal separator is a comma still gives 11 columns a row.
        val locale = Locale.getDefault()
        // German formats decimals with a comma; a number written with the default locale would add
        // a comma and split its row into more than 11 fields.
        Locale.setDefault(Locale.GERMANY)
        // The finally block restores the locale even if the wait times out; 180 s allows for the
        // benchmark's three export paths.
        try { tap("Export benchmark"); waitUntil(180_000) { toast.endsWith(".csv") } } finally { Locale.setDefault(locale) }
        // The toast text is the CSV's path.
        val csv = File(toast)
        assertEquals("bench", csv.parentFile!!.name)
        // drop(1) skips the header; a plain split on commas is what makes stray decimal commas
        // visible as extra columns.
        val rows = csv.readLines().drop(1).map { it.split(",") }
        assertEquals(listOf(11, 11, 11), rows.map { it.size })
        // Column 2 names the path, in the order gpu, gpuraw, cpu.
        assertEquals(listOf("gpu", "gpuraw", "cpu"), rows.map { it[2] })
        assertEquals(listOf("FAILED", "FAILED"), rows.take(2).map { it[3] })
        val text = log.readText()
        assertTrue(text, "3s/gpu 失败" in text && "3s/gpuraw 失败" in text)
        // The cpu path falls back from the GPU to the per-frame export; its row counts the output's 90 frames.
        val cpu = rows[2]
        assertEquals("90", cpu[4])
        // Columns 3 and 5 must parse as positive numbers; a FAILED value in column 3 would throw
        // here.
        assertTrue(cpu.toString(), cpu[3].toLong() > 0 && cpu[5].toDouble() > 0)
        // The log's RESULT line gives the cpu run as 3 s, so its 90 frames come to 30 per second.
        assertTrue(text, "RESULT sec=3 path=cpu " in text)
    }

    private fun settings() { rule.onNodeWithText("Settings").performClick(); rule.waitForIdle() }

    /**
     * performScrollTo brings items below the fold into view before the click, and waitForIdle lets
     * the click's recomposition settle.
     */
    private fun tap(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    /** The app's temporary export files in its cache. */
    private fun temps() = act.cacheDir.walk().filter { it.isFile && (it.name.startsWith("lgw_") || it.name.startsWith("bench_gpu_") || it.parentFile!!.name == "share") }.toList()

    /** Exports the loaded video through the export bar and waits for its saved toast. */
    private fun export() {
        rule.onNodeWithText("Export").performClick()
        // Waits both for the Saved toast and for the progress value to drop below zero, with a 60
        // s cap.
        waitUntil(60_000) { toast.startsWith("Saved:") && act.progress.intValue < 0 }
    }

    /**
     * Polls cond until it holds; on timeout, check throws with the last toast in the message,
     * which names the step that stalled.
     */
    private fun waitUntil(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; last toast: $toast" }
            // waitForIdle lets Compose and the main looper run work posted by background jobs
            // before cond is checked again 20 ms later.
            rule.waitForIdle(); Thread.sleep(20)
        }
    }
}
