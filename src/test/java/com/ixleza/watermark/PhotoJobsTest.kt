/*
 * Opening photos and animated images (job J2, still part) and saving the photo (job J5), from the
 * editor screen's buttons: a JPEG with EXIF model and shot time, a GIF, an animated WebP, a text
 * file; a full-size, rotated save to DCIM/LiquidGlass and a save whose source has gone.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.stubs.MediaStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

private val RED = Color.rgb(210, 40, 30)
private val BLUE = Color.rgb(30, 60, 210)
private val GREEN = Color.rgb(40, 170, 60)

@RunWith(AndroidJUnit4::class)
class PhotoJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity

    @Before fun setUp() = MediaStandIns.install()

    /** Sources and plans are process-wide: leave the demo preview and default plans behind. */
    @After fun backToDemo() = rule.runOnUiThread {
        with(EditorState) {
            clearMotion(); isGif = false; gifMovie = null; gifBytes = null
            sourceUri = null; previewBitmap = null; photoRotation = 0; isDemo = true
            resetPlan(act, PLAN_CLASSIC); resetPlan(act, PLAN_LIGHT)
        }
    }

    @Test fun stillPhotoShowsWithItsExifModelAndTimeAndATextFileIsRefused() {
        val jpg = file("IMG_1.jpg", jpeg(solid(600, 400, GREEN)))
        ExifInterface(jpg.path).apply {
            setAttribute(ExifInterface.TAG_MODEL, "Lumen X1"); setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:03:04 05:06:07")
            saveAttributes()
        }
        pick(Uri.fromFile(jpg))
        assertTrue(waitFor(10_000) { EditorState.sourceUri == Uri.fromFile(jpg) })
        assertEquals("Lumen X1", EditorState.params.model)
        assertEquals("2021-03-04 05:06:07", EditorState.params.dateText)
        val shot = preview()
        val badge = Rect().also { WatermarkRenderer.lastWatermarkRect.round(it) }
        assertTrue("photo shown above the badge", near(GREEN, shot.getPixel(shot.width / 2, badge.top / 2)))
        assertTrue("badge drawn", changed(shot, badge) { _, _ -> GREEN } > badge.width() * badge.height() / 20)

        assertEquals(act.getString(R.string.pick_failed), toastAfter { pick(Uri.fromFile(file("notes.txt", "not a picture".toByteArray()))) })
    }

    @Test fun gifAndAnimatedWebpAnimateInThePreview() {
        val gif = GifEncoder(64, 48, 20).apply {
            // Palette index 0 is the encoder's transparent colour.
            addFrame(ByteArray(64 * 48) { 1 }, intArrayOf(0, RED, BLUE))
            addFrame(ByteArray(64 * 48) { 2 }, intArrayOf(0, RED, BLUE))
        }.finish()
        assertEquals(act.getString(R.string.gif_loaded), toastAfter { pick(Uri.fromFile(file("a.gif", gif))) })
        assertTrue(EditorState.isGif)
        assertTrue("GIF frames alternate", animates(RED, BLUE))

        assertEquals(act.getString(R.string.webp_loaded), toastAfter { pick(Uri.fromFile(file("a.webp", animatedWebp(GREEN, BLUE)))) })
        assertTrue(!EditorState.isGif && EditorState.webpBytes != null)
        assertTrue("WebP frames alternate", animates(GREEN, BLUE))
    }

    @Test fun savingWritesTheFullSizeRotatedPhotoWithItsBadgeOrReportsTheFailure() {
        // Left half red, right half blue, larger than the 1440 px preview decode.
        val src = solid(1600, 1000, BLUE).apply { Canvas(this).drawRect(0f, 0f, 800f, 1000f, Paint().apply { color = RED }) }
        val jpg = file("IMG_2.jpg", jpeg(src))
        pick(Uri.fromFile(jpg))
        assertTrue(waitFor(10_000) { EditorState.sourceUri == Uri.fromFile(jpg) })
        click(act.getString(R.string.tab_pos)); click(act.getString(R.string.rotate_photo_90), scroll = true)
        assertEquals(90, EditorState.photoRotation)

        assertTrue(toastAfter { click(act.getString(R.string.save_btn)) }.startsWith(act.getString(R.string.saved_ok, "DCIM/LiquidGlass/")))
        val out = savedJpegs().single()
        assertEquals("JPEG", 0xFF.toByte() to 0xD8.toByte(), out[0] to out[1])
        val b = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(1000 to 1600, b.width to b.height)
        // Turned clockwise: the red left half is on top. Away from the badge the photo is unchanged.
        assertTrue(near(RED, b.getPixel(500, 100)) && near(BLUE, b.getPixel(500, 1500)))
        val p = EditorState.params
        val cx = (p.relX * 1000).toInt(); val cy = (p.relY * 1600).toInt()
        val changed = changed(b, Rect(cx - 150, cy - 60, cx + 150, cy + 60)) { _, y -> if (y < 800) RED else BLUE }
        assertTrue("badge area differs from the source: $changed", changed > 2000)

        // The photo was deleted after it was opened.
        assertTrue(jpg.delete())
        assertTrue(toastAfter { click(act.getString(R.string.save_btn)) }.startsWith(act.getString(R.string.save_fail, "")))
        assertEquals(1, savedJpegs().size)
    }

    // ---------------- helpers ----------------

    private fun click(text: String, scroll: Boolean = false) {
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick(); rule.waitForIdle()
    }

    /** Presses the Photo button and answers its content request with [uri]. */
    private fun pick(uri: Uri) {
        click(act.getString(R.string.pick_photo))
        val sa = shadowOf(act)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Runs [action] and returns the text of the next toast (waits at most 30 s). */
    private fun toastAfter(action: () -> Unit): String {
        val n = ShadowToast.shownToastCount()
        action()
        assertTrue("no toast", waitFor(30_000) { ShadowToast.shownToastCount() > n })
        return ShadowToast.getTextOfLatestToast()
    }

    /** What the preview view draws now. */
    private fun preview(): Bitmap {
        val v = act.preview!!
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** True once the preview, watched for up to 5 s, has shown both colours above the badge. */
    private fun animates(a: Int, b: Int): Boolean {
        val seen = HashSet<Int>()
        return waitFor(5_000) {
            val s = preview()
            val c = s.getPixel(s.width / 2, (WatermarkRenderer.lastWatermarkRect.top / 2).toInt())
            seen += if (near(a, c)) a else if (near(b, c)) b else c
            a in seen && b in seen
        }
    }

    private fun savedJpegs(): List<ByteArray> {
        val col = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return act.contentResolver.query(col, arrayOf(MediaColumns._ID), "${MediaColumns.MIME_TYPE} = ? AND ${MediaColumns.RELATIVE_PATH} = ?",
            arrayOf("image/jpeg", "DCIM/LiquidGlass/"), MediaColumns._ID)!!.use { c ->
            List(c.count) { c.moveToPosition(it); act.contentResolver.openInputStream(ContentUris.withAppendedId(col, c.getLong(0)))!!.use { s -> s.readBytes() } }
        }
    }

    private fun file(name: String, bytes: ByteArray) = File(act.filesDir, name).apply { writeBytes(bytes) }
}

private fun solid(w: Int, h: Int, c: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

private fun jpeg(b: Bitmap) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

/** How many pixels of [r] in [b] are not near the colour [was] gives for them. */
private fun changed(b: Bitmap, r: Rect, was: (Int, Int) -> Int) =
    (r.top until r.bottom).sumOf { y -> (r.left until r.right).count { x -> !near(was(x, y), b.getPixel(x, y)) } }


/** A two-frame animated WebP (VP8X + ANIM + ANMF) of solid 64×48 lossless frames, 200 ms each. */
private fun animatedWebp(vararg colors: Int): ByteArray {
    fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    fun chunk(tag: String, body: ByteArray) = tag.toByteArray() + le(body.size, 4) + body + ByteArray(body.size and 1)
    // Each frame is the VP8L chunk (the last one) of a still lossless WebP.
    val frames = colors.map { c ->
        val still = ByteArrayOutputStream().also { solid(64, 48, c).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, it) }.toByteArray()
        val vp8l = String(still, Charsets.ISO_8859_1).lastIndexOf("VP8L")
        chunk("ANMF", le(0, 6) + le(63, 3) + le(47, 3) + le(200, 3) + byteArrayOf(2) + still.copyOfRange(vp8l, still.size))
    }
    val body = "WEBP".toByteArray() + chunk("VP8X", byteArrayOf(2, 0, 0, 0) + le(63, 3) + le(47, 3)) +
        chunk("ANIM", le(-1, 4) + le(0, 2)) + frames.reduce(ByteArray::plus)
    return "RIFF".toByteArray() + le(body.size, 4) + body
}
