/*
 * GIF export (job J7): an animated WebP (made here as VP8X + ANMF frames of solid VP8L images) or a
 * video (a stand-in container) is picked, the motion export format is "gif", and the export
 * (button or MainActivity.exportMotion) saves a GIF89a in DCIM/LiquidGlass; cancel and a failed
 * save are reported.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.stubs.MediaStandIns
import com.ixleza.watermark.stubs.VideoContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max

@RunWith(AndroidJUnit4::class)
class GifExportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // rule.activity idles the main looper on each read, so it is read once.
    private val act by lazy { rule.activity }
    private val colors = listOf(0xFFD03020, 0xFF20A040, 0xFF2040D0, 0xFFE0C020).map { it.toInt() }

    @Before fun setUp() {
        MediaStandIns.install()
        EditorState.isExporting = false // EditorState outlives a test whose export did not end
    }

    @After fun backToDemo() = rule.runOnUiThread {
        with(EditorState) {
            clearMotion(); sourceUri = null; previewBitmap = null; photoRotation = 0; isDemo = true
            motionExportFormat = "mp4"; isExporting = false; releaseExportParams()
        }
    }

    @Test fun webpExportSavesAGifOfItsFramesWithTheBadge() {
        pick("Photo", addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "anim.webp", "image/webp", animatedWebp(colors, 160, 120, FRAME_MS)))
        assertTrue(waitFor(10_000) { ShadowToast.showedToast(act.getString(R.string.webp_loaded)) })
        EditorState.motionExportFormat = "gif"
        act.exportMotion()
        assertTrue(waitFor(60_000) { act.progress.intValue < 0 })
        val gif = savedGifs().single()
        assertEquals("GIF89a", String(gif, 0, 6))
        val frames = readGif(gif).first
        assertEquals(colors.size, frames.size)
        frames.forEachIndexed { i, f ->
            assertTrue("frame $i shows its WebP frame", near(f.getRGB(2, 2), colors[i]))
            val badge = (0 until f.height).sumOf { y -> (0 until f.width).count { x -> !near(f.getRGB(x, y), colors[i]) } }
            assertTrue("badge on frame $i: $badge px", badge > f.width * f.height / 100)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.saved_ok, "DCIM/LiquidGlass/")))
        assertFalse(ShadowToast.showedToast(act.getString(R.string.gif_truncated)))
    }

    @Test fun aWebpOverTheFrameCapIsCutToTheCapAndWarned() {
        val many = List(130) { Color.rgb(it * 2, 255 - it, (it * 7) % 256) }
        pick("Photo", addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "long.webp", "image/webp", animatedWebp(many, 32, 24, FRAME_MS)))
        assertTrue(waitFor(10_000) { ShadowToast.showedToast(act.getString(R.string.webp_loaded)) })
        act.exportMotion()
        assertTrue(waitFor(120_000) { act.progress.intValue < 0 })
        assertTrue(ShadowToast.showedToast(act.getString(R.string.gif_truncated)))
        assertEquals(120, readGif(savedGifs().single()).first.size)
    }

    @Test fun videoExportSavesAGifAsLongAsTheVideoUpTo5s() {
        EditorState.motionExportFormat = "gif"
        for ((seconds, expectMs) in listOf(2 to 2000, 7 to 5000)) {
            val frames = List(seconds * 10) { i -> Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(colors[i % 4]) } }
            val file = File(act.cacheDir, "in_$seconds.mp4").also { VideoContainer.fromBitmaps(it, frames, 10) }
            ShadowToast.reset()
            pick("Video", addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip$seconds.mp4", "video/mp4", file.readBytes()))
            assertTrue(waitFor(30_000) { ShadowToast.showedToast(act.getString(R.string.video_loaded)) })
            val before = savedGifs().size
            rule.onNodeWithText(act.getString(R.string.export_btn)).performClick()
            assertTrue(waitFor(120_000) { act.progress.intValue < 0 })
            assertEquals(before + 1, savedGifs().size)
            val gif = savedGifs().last()
            assertEquals("GIF89a", String(gif, 0, 6))
            assertEquals("${seconds}s video", expectMs, readGif(gif).second.sum() * 10)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.saved_ok, "")))
        }
    }

    @Test fun cancelStopsTheWebpExportAndAFailedSaveIsReported() {
        val slow = List(40) { Color.rgb(it * 6, 100, 255 - it * 6) }
        pick("Photo", addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "slow.webp", "image/webp", animatedWebp(slow, 64, 48, FRAME_MS)))
        assertTrue(waitFor(10_000) { ShadowToast.showedToast(act.getString(R.string.webp_loaded)) })
        act.exportMotion()
        waitFor(600) { false } // a few frames
        act.cancelExport()
        // The decode still has over 4 s to run (a frame every FRAME_MS + LAG): cancel must not wait for it.
        assertTrue(waitFor(2_000) { ShadowToast.showedToast(act.getString(R.string.export_cancelled)) && act.progress.intValue < 0 })
        assertTrue(savedGifs().isEmpty())
        // A file where DCIM/LiquidGlass should be makes the gallery insert fail.
        File(act.filesDir, "media/DCIM").mkdirs(); File(act.filesDir, "media/DCIM/LiquidGlass").writeText("")
        ShadowToast.reset()
        pick("Photo", addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "anim.webp", "image/webp", animatedWebp(colors, 64, 48, FRAME_MS)))
        assertTrue(waitFor(10_000) { ShadowToast.showedToast(act.getString(R.string.webp_loaded)) })
        act.exportMotion()
        assertTrue(waitFor(30_000) { act.progress.intValue < 0 })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.save_fail, "")))
    }

    /** Clicks a picker button and answers its content request with [uri]. */
    private fun pick(label: String, uri: Uri) {
        rule.onNodeWithText(label).performClick()
        val sa = shadowOf(act)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun addMedia(col: Uri, name: String, mime: String, bytes: ByteArray): Uri {
        val cr = act.contentResolver
        val uri = cr.insert(col, ContentValues().apply { put(MediaColumns.DISPLAY_NAME, name); put(MediaColumns.MIME_TYPE, mime) })!!
        cr.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /** Bytes of the GIFs saved in DCIM/LiquidGlass, oldest first. */
    private fun savedGifs(): List<ByteArray> {
        val col = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return act.contentResolver.query(col, arrayOf(MediaColumns._ID), "${MediaColumns.MIME_TYPE} = ? AND ${MediaColumns.RELATIVE_PATH} = ?",
            arrayOf("image/gif", "DCIM/LiquidGlass/"), MediaColumns._ID)!!.use { c ->
            List(c.count) { c.moveToPosition(it); act.contentResolver.openInputStream(ContentUris.withAppendedId(col, c.getLong(0)))!!.use { s -> s.readBytes() } }
        }
    }

    /** Main looper time minus real time, plus LAG. */
    private var offset = Long.MIN_VALUE

    /**
     * Polls [done] while running the main looper's tasks one by one, each LAG ms after it is due,
     * with the looper clock following real time while a task runs. False on timeout.
     */
    private fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        offset = max(offset, SystemClock.uptimeMillis() + LAG - System.currentTimeMillis())
        val running = AtomicBoolean(false)
        val stop = AtomicBoolean(false)
        val ticker = thread(isDaemon = true) {
            while (!stop.get()) {
                if (running.get()) ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() + offset - SystemClock.uptimeMillis()))
                Thread.sleep(1)
            }
        }
        try {
            while (!done()) {
                val real = System.currentTimeMillis()
                if (real > end) return false
                val gate = real + offset - LAG
                if (SystemClock.uptimeMillis() <= gate && looper.nextScheduledTaskTime.toMillis().let { it != 0L && it <= gate }) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(real + offset - SystemClock.uptimeMillis()))
                    running.set(true)
                    try { looper.runOneTask() } finally { running.set(false) }
                } else Thread.sleep(1)
            }
        } finally { stop.set(true); ticker.join() }
        return true
    }
}

/**
 * How long after it is due a looper task runs. The WebP animation draws by real time but schedules
 * by looper time: a redraw run early repeats a frame, and one late by a little less than a frame
 * stops the animation. At more than a frame late (FRAME_MS), each redraw shows the next frame and
 * schedules the one after a full FRAME_MS later. The looper clock may lag real time when a redraw
 * is scheduled (the ticker or the JVM paused): LAG - FRAME_MS is the lag that is borne.
 */
private const val LAG = 100L

/** Frame delay of the test WebPs, short so that the margin above is wide. */
private const val FRAME_MS = 10

/** A GIF's frames and their delays (1/100 s), read with the JDK's decoder. */
private fun readGif(bytes: ByteArray): Pair<List<BufferedImage>, List<Int>> {
    val r = ImageIO.getImageReadersByFormatName("gif").next()
    r.input = ImageIO.createImageInputStream(bytes.inputStream())
    val n = r.getNumImages(true)
    val delays = List(n) { i ->
        val tree = r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
        (tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).getAttribute("delayTime").toInt()
    }
    return List(n) { r.read(it) } to delays
}

/** An animated WebP: VP8X + ANIM, then one ANMF per colour, a solid w×h VP8L frame shown for [ms]. */
private fun animatedWebp(colors: List<Int>, w: Int, h: Int, ms: Int): ByteArray {
    fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    fun chunk(tag: String, body: ByteArray) = tag.toByteArray() + le(body.size, 4) + body + ByteArray(body.size and 1)
    val frames = colors.map { c -> chunk("ANMF", le(0, 6) + le(w - 1, 3) + le(h - 1, 3) + le(ms, 3) + byteArrayOf(2) + chunk("VP8L", vp8l(c, w, h))) }
    val body = "WEBP".toByteArray() + chunk("VP8X", byteArrayOf(2, 0, 0, 0) + le(w - 1, 3) + le(h - 1, 3)) +
        chunk("ANIM", le(-1, 4) + le(0, 2)) + frames.reduce(ByteArray::plus)
    return "RIFF".toByteArray() + le(body.size, 4) + body
}

/** A solid VP8L image: header, no transform, cache or meta codes, then five one-symbol codes (0 bits a pixel). */
private fun vp8l(argb: Int, w: Int, h: Int): ByteArray {
    val out = ByteArrayOutputStream(); var acc = 0L; var n = 0
    fun put(v: Int, bits: Int) {
        acc = acc or ((v.toLong() and (1L shl bits) - 1) shl n); n += bits
        while (n >= 8) { out.write(acc.toInt() and 0xFF); acc = acc ushr 8; n -= 8 }
    }
    put(0x2f, 8); put(w - 1, 14); put(h - 1, 14); put(0, 7)
    // green, red, blue, alpha, distance: simple code, one symbol, 8-bit symbol
    for (s in listOf(argb shr 8, argb shr 16, argb, argb ushr 24, 0)) { put(0b101, 3); put(s and 0xFF, 8) }
    if (n > 0) out.write(acc.toInt() and 0xFF)
    return out.toByteArray()
}
