/*
 * Opening motion sources and exporting them (jobs J2 motion part, J3, J6), through the media
 * stand-ins: motion photos and live-photo pairs, videos, and their MP4, vivo and Google exports.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.stubs.MediaStandIns
import com.ixleza.watermark.stubs.VideoContainer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlin.math.max
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

/**
 * Source frames are stored W×H = 160×120 with rotation 90, so once loaded upright they are 120
 * wide and 160 tall.
 */
private const val W = 160
private const val H = 120
/**
 * One colour per frame index, reused for every third frame (i % 3).
 */
private val COLORS = intArrayOf(Color.rgb(200, 40, 40), Color.rgb(40, 170, 40), Color.rgb(40, 60, 200))
/**
 * A light marker in one corner, whose position shows which way a frame was turned.
 */
private val MARK = Color.rgb(235, 235, 235)

@RunWith(AndroidJUnit4::class)
class MotionJobsTest {
    // The application context, used for files and the content resolver outside the activity.
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity

    @Before fun start() {
        // Installed before each test, ahead of any pick or export the test makes.
        MediaStandIns.install()
    }

    // EditorState is process-wide, so it is reset on the UI thread; motionPhotoFormat goes back to
    // 1 because two tests change it, and isExporting is cleared in case a test ended mid-export.
    @After fun backToDemo() = rule.runOnUiThread {
        with(EditorState) {
            clearMotion(); sourceUri = null; previewBitmap = null; photoRotation = 0; isDemo = true
            motionPhotoFormat = 1; isExporting = false
        }
    }

    @Test fun motionPhotoWithEmbeddedVideoAnimates() {
        val video = video().readBytes()
        assertEquals(act.getString(R.string.motion_loaded), toastAfter { pick(R.string.pick_photo, Uri.fromFile(motionPhoto(video))) })
        // The extracted MP4 must be exactly the bytes appended after the JPEG.
        assertArrayEquals(video, EditorState.motionMp4)
        checkUprightFrames()
        checkAnimates()
    }

    @Test fun photoWithItsLivePhotoVideoInTheGalleryLoadsAsPair() {
        val id = VivoLivePhoto.generateId()
        val taken = 1_700_000_000_000L
        val video = video().readBytes()
        // A decoy video one day earlier (86_400_000 ms) carrying a different id; the assertion
        // below fails if the loader pairs with it.
        galleryItem(VIDEOS, "VID_other.mp4", taken - 86_400_000, video + VivoLivePhoto.mp4Tail(VivoLivePhoto.generateId()))
        val paired = video + VivoLivePhoto.mp4Tail(id)
        galleryItem(VIDEOS, "IMG_0001.mp4", taken, paired)
        val img = galleryItem(IMAGES, "IMG_0001.jpg", taken, jpeg(still()) + VivoLivePhoto.jpgTail(id))
        assertEquals(act.getString(R.string.motion_paired), toastAfter { pick(R.string.pick_photo, img) })
        // The paired bytes include their id tail, so this assertion tells the matching video from
        // the decoy.
        assertArrayEquals(paired, EditorState.motionMp4)
        checkUprightFrames()
    }

    @Test fun videoLoadsAsAnimatedPreviewAndAnUndecodableOneFails() {
        loadVideo()
        checkUprightFrames()
        checkAnimates()
        val text = File(ctx.filesDir, "notes.mp4").apply { writeText("not a video") }
        assertEquals(act.getString(R.string.video_decode_fail), toastAfter { pick(R.string.pick_video, Uri.fromFile(text)) })
        // A failed decode leaves no motion URI and returns the editor to the demo.
        assertTrue(EditorState.motionDecodeFailed && EditorState.motionUri == null && EditorState.isDemo)
    }

    @Test fun videoTurnedAQuarterExportsAsWatermarkedMp4() {
        EditorState.motionExportFormat = "mp4"
        loadVideo()
        // The source already carries rotation 90, so one more quarter turn gives 90 + 90 = 180
        // degrees in the export.
        act.rotatePhoto()
        val saved = export()
        // A video export writes only to the Videos collection.
        assertEquals(emptyMap<String, ByteArray>(), gallery(IMAGES))
        val (name, mp4) = gallery(VIDEOS).entries.single()
        assertEquals(act.getString(R.string.saved_ok, "DCIM/LiquidGlass/$name"), saved)
        checkWatermarkedVideo(mp4, 180)
    }

    @Test fun motionPhotoExportsAsVivoPair() {
        EditorState.motionPhotoFormat = 1
        loadMotionPhoto()
        export()
        val (jpgName, jpg) = gallery(IMAGES).entries.single()
        val (mp4Name, mp4) = gallery(VIDEOS).entries.single()
        // The pair shares a base name: IMG_x.jpg with IMG_x.mp4.
        assertEquals(jpgName.removeSuffix(".jpg"), mp4Name.removeSuffix(".mp4"))
        assertTrue(VivoLivePhoto.isPaired(jpg, mp4))
        // The still keeps its stored width, W = 160, since only the video carries the rotation.
        assertEquals(W, BitmapFactory.decodeByteArray(jpg, 0, jpg.size).width)
        // Three samples, one per source frame.
        assertEquals(3, VideoContainer.read(mp4.inputStream()).samples.size)
    }

    @Test fun motionPhotoExportsAsGoogleMotionPhoto() {
        EditorState.motionPhotoFormat = 0
        val still = loadMotionPhoto()
        export()
        assertEquals(emptyMap<String, ByteArray>(), gallery(VIDEOS))
        val file = gallery(IMAGES).values.single()
        // ISO_8859_1 maps each byte to one char, so the regex can run over binary JPEG data
        // without decoding errors.
        val offset = Regex("MicroVideoOffset=\"(\\d+)\"").find(String(file, Charsets.ISO_8859_1))!!.groupValues[1].toInt()
        val mp4 = file.copyOfRange(file.size - offset, file.size)
        // The image ends (EOI) right where the video begins.
        assertEquals(0xFFD9, (file[file.size - offset - 2].toInt() and 255 shl 8) or (file[file.size - offset - 1].toInt() and 255))
        assertArrayEquals(mp4, MotionPhoto.extractMp4(file))
        // Only the source's own rotation of 90 applies here, since this test does not turn the
        // photo.
        checkWatermarkedVideo(mp4, 90)
        val cover = BitmapFactory.decodeByteArray(file, 0, file.size)
        // Run for the rectangle it leaves in WatermarkRenderer.lastWatermarkRect, which checkBadge
        // then uses at the still's size; a tolerance of 32 allows for JPEG error.
        act.preview!!.renderFull(still)
        checkBadge(cover, still, Rect().also { WatermarkRenderer.lastWatermarkRect.roundOut(it) }, 32)
    }

    @Test fun cancellingAnExportMidWayLeavesNoOutput() {
        // 150 frames at 30 fps give a 5 s export, long enough to cancel mid-way.
        loadVideo(150, 30)
        rule.onNodeWithText(act.getString(R.string.export_btn)).performClick()
        // Mid-way: the second source frame is being rendered.
        waitFor { EditorState.exportTimeSec > 0f }
        assertEquals(act.getString(R.string.export_cancelled), toastAfter { rule.onNodeWithText(act.getString(R.string.export_cancel)).performClick() })
        assertEquals(emptyMap<String, ByteArray>(), gallery(IMAGES) + gallery(VIDEOS))
        assertEquals(emptyList<String>(), act.cacheDir.list()!!.filter { it.startsWith("lgw_") })
    }

    // Replaces MediaCodec's shadow for this test only, so every encoder stalls while decoders
    // still work.
    @Test @Config(shadows = [StalledEncoder::class])
    fun anEncoderThatTakesNoInputFailsWithItsReason() {
        loadVideo()
        val msg = export()
        // The reason is passed as the assertion message, so it shows if it is blank.
        assertTrue(Mp4Exporter.lastFailReason, Mp4Exporter.lastFailReason.isNotBlank())
        assertEquals(act.getString(R.string.save_fail, Mp4Exporter.lastFailReason), msg)
        assertEquals(emptyMap<String, ByteArray>(), gallery(VIDEOS))
    }

    /** The loaded source's frames: three, upright (the marker turned to the top-right), one second apart. */
    private fun checkUprightFrames() {
        // Three frames, each turned upright from rotation 90: width H and height W.
        val f = EditorState.motionFrames!!
        assertEquals(3, f.size)
        f.forEachIndexed { i, b ->
            assertEquals(H to W, b.width to b.height)
            // The stored top-left marker turned clockwise ends up top-right, near (H - 5, 5) =
            // (115, 5); the colour sample (10, 110) lies outside the marker.
            near(COLORS[i], b.getPixel(10, H - 10)); near(MARK, b.getPixel(H - 5, 5))
        }
        // One frame per second gives 1000 ms delays.
        assertArrayEquals(intArrayOf(1000, 1000, 1000), EditorState.motionDelays)
    }

    /** An exported video: the source frames turned by [deg], one second apart, with the badge. */
    private fun checkWatermarkedVideo(mp4: ByteArray, deg: Int) {
        val v = VideoContainer.read(mp4.inputStream())
        val t = v.tracks[v.videoTrack]
        // Sample times in microseconds: one frame per second from 0.
        assertEquals(listOf(0L, 1_000_000L, 2_000_000L), v.samplesOf(v.videoTrack).map { it.timeUs })
        v.samplesOf(v.videoTrack).forEachIndexed { i, s ->
            val want = turned(frame(i), deg)
            assertEquals(want.width to want.height, t.width to t.height)
            // The renderer is invoked on the expected frame for the badge rectangle it leaves in
            // lastWatermarkRect, at that frame's size.
            WatermarkFrameRenderer(act.resources.displayMetrics.density, act)(want)
            // Tolerance 12 for the codec's lossy round trip.
            checkBadge(VideoContainer.toBitmap(s.bytes, t.width, t.height), want, Rect().also { WatermarkRenderer.lastWatermarkRect.roundOut(it) }, 12)
        }
    }

    /** [out] matches [src] within [tol] away from the badge [r] (and its shadow) and clearly differs inside it. */
    private fun checkBadge(out: Bitmap, src: Bitmap, r: Rect, tol: Int) {
        assertEquals(src.width to src.height, out.width to out.height)
        // The margin equals the badge height; for a 40 px tall badge at (20, 30)-(100, 70), far is
        // (-20, -10)-(140, 110), and pixels in that band count toward neither maximum.
        val pad = r.height()
        val far = Rect(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad)
        var inside = 0; var outside = 0
        // Tracks the largest channel difference inside the badge and outside the margin; both
        // bitmaps must be the same size.
        for (y in 0 until out.height) for (x in 0 until out.width) {
            val d = diff(out.getPixel(x, y), src.getPixel(x, y))
            if (r.contains(x, y)) inside = max(inside, d) else if (!far.contains(x, y)) outside = max(outside, d)
        }
        // Inside, a difference above 60 shows the badge was drawn; outside, anything above tol
        // means the photo itself changed.
        assertTrue("inside $inside", inside > 60)
        assertTrue("outside $outside", outside <= tol)
    }

    /** The preview shows another frame 1.2 s later (the view's clock advances as it draws). */
    private fun checkAnimates() {
        val a = previewPixel()
        // Six 200 ms idles make 1.2 s; each pass draws the preview, which advances its clock, so
        // with 1000 ms delays the second frame shows at the end.
        repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); previewPixel() }
        val b = previewPixel()
        // Tolerance 30 allows for the preview's scaling and blending.
        near(COLORS[0], a, 30); near(COLORS[1], b, 30)
    }

    /** Draws the preview and returns a pixel of the photo above the badge. */
    private fun previewPixel(): Int {
        val v = act.preview!!
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // One fifth of the way down sits above the badge, near the bottom.
        return b.getPixel(v.width / 2, v.height / 5)
    }

    // ---------------- helpers ----------------

    /** Frame [i] of the test videos: its colour, with a light marker in the stored top-left corner. */
    private fun frame(i: Int) = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).apply {
        // The marker fills the top-left W/4 × H/4 = 40 × 30 pixels.
        eraseColor(COLORS[i % 3]); Canvas(this).drawRect(0f, 0f, W / 4f, H / 4f, Paint().apply { color = MARK })
    }

    // Turns by deg through a matrix, clockwise on screen; 90 or 270 swaps width and height, 180
    // keeps them.
    private fun turned(b: Bitmap, deg: Int) = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg.toFloat()) }, false)

    /** A two-colour still. */
    private fun still() = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).apply {
        // A blue left half and a yellow right half, so a badge over either half changes pixels.
        eraseColor(Color.rgb(230, 200, 60)); Canvas(this).drawRect(0f, 0f, W / 2f, H.toFloat(), Paint().apply { color = Color.rgb(60, 120, 200) })
    }

    /** Picks a 3-frame video (the tests' default, [fps] 1) and waits for video_loaded. */
    private fun loadVideo(n: Int = 3, fps: Int = 1) =
        assertEquals(act.getString(R.string.video_loaded), toastAfter { pick(R.string.pick_video, Uri.fromFile(video(n, fps))) })

    /** Picks a motion photo, waits for motion_loaded and returns its still as decoded. */
    private fun loadMotionPhoto(): Bitmap {
        val f = motionPhoto(video().readBytes())
        assertEquals(act.getString(R.string.motion_loaded), toastAfter { pick(R.string.pick_photo, Uri.fromFile(f)) })
        // Decoding the file stops at the JPEG's end, so the appended video does not affect the
        // still.
        return BitmapFactory.decodeFile(f.path)
    }

    /** Presses Export and returns the toast that ends the export. */
    private fun export() = toastAfter { rule.onNodeWithText(act.getString(R.string.export_btn)).performClick() }

    private fun galleryItem(col: Uri, name: String, taken: Long, bytes: ByteArray): Uri {
        val cr = ctx.contentResolver
        val u = cr.insert(col, ContentValues().apply {
            // DATE_TAKEN is set because the pairing test gives the matching and decoy videos
            // different shot times.
            put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
        })!!
        // The bytes are written through the inserted row's URI, which is how a test places content
        // in the gallery.
        cr.openOutputStream(u)!!.use { it.write(bytes) }
        return u
    }

    /** Every item of a gallery collection: display name to bytes. */
    private fun gallery(col: Uri): Map<String, ByteArray> =
        ctx.contentResolver.query(col, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(1), ctx.contentResolver.openInputStream(ContentUris.withAppendedId(col, c.getLong(0)))!!.use { it.readBytes() }) }
        }

    private fun waitFor(cond: () -> Boolean) {
        // A 120 s cap, long enough for full exports; polls every 10 ms.
        val end = System.currentTimeMillis() + 120_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.waitForIdle(); Thread.sleep(10)
        }
    }

    /** A stand-in video of [n] frames at [fps], stored sideways (rotation 90). */
    private fun video(n: Int = 3, fps: Int = 1) =
        File(ctx.filesDir, "src_$n.mp4").also { VideoContainer.fromBitmaps(it, List(n, ::frame), fps, 90) }

    private fun jpeg(b: Bitmap) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

    /** A Google-style motion photo: the still (a two-colour JPEG) with XMP MicroVideoOffset, then [video]. */
    private fun motionPhoto(video: ByteArray): File {
        val still = jpeg(still())
        val xmp = ("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF><rdf:Description " +
            "GCamera:MicroVideo=\"1\" GCamera:MicroVideoOffset=\"${video.size}\"/></rdf:RDF></x:xmpmeta>").toByteArray()
        val out = ByteArrayOutputStream().apply {
            // Inserts an APP1 segment right after SOI (the first 2 bytes): marker FF E1, then a
            // big-endian length that counts its own 2 bytes; a 200-byte XMP gives 202, written as
            // 0x00 then 0xCA.
            write(still, 0, 2); write(0xFF); write(0xE1); write((xmp.size + 2) shr 8); write((xmp.size + 2) and 255); write(xmp)
            // The video follows the JPEG's end, so MicroVideoOffset = video.size counts back from
            // the end of the file.
            write(still, 2, still.size - 2); write(video)
        }
        return File(ctx.filesDir, "motion.jpg").apply { writeBytes(out.toByteArray()) }
    }

    /** Presses a picker button and answers its chooser with [uri]. */
    private fun pick(button: Int, uri: Uri) {
        rule.onNodeWithText(act.getString(button)).performClick()
        val sa = shadowOf(act)
        // Answers the chooser the button started, as the picker app would.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Runs [action], then idles the UI until a new toast shows (at most 2 min) and returns its text. */
    private fun toastAfter(action: () -> Unit): String {
        // Counting toasts before the action keeps an earlier toast with the same text from being
        // taken as the answer.
        val n = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > n }
        // Returns the newest toast once the count has risen.
        return ShadowToast.getTextOfLatestToast()
    }

    // The largest per-channel difference, ignoring alpha; rgb(200, 40, 40) against rgb(190, 45,
    // 40) gives 10.
    private fun diff(a: Int, b: Int) = max(abs(Color.red(a) - Color.red(b)), max(abs(Color.green(a) - Color.green(b)), abs(Color.blue(a) - Color.blue(b))))

    // Defaults to a tolerance of 12.
    private fun near(want: Int, got: Int, tol: Int = 12) =
        assertTrue("want ${Integer.toHexString(want)} got ${Integer.toHexString(got)}", diff(want, got) <= tol)
}

private val IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
private val VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

/** A device encoder that never frees an input buffer (decoders work as usual). */
@Implements(MediaCodec::class)
class StalledEncoder : ShadowMediaCodec() {
    /**
     * Set once, at construction; decides for the codec's whole life whether it stalls.
     */
    private var encoder = false

    @Implementation override fun __constructor__(name: String?, nameIsType: Boolean, encoder: Boolean) {
        // createByCodecName passes encoder = false; the stand-in encoders are named "*.encoder".
        this.encoder = encoder || name.orEmpty().endsWith(".encoder")
        // super receives the original encoder flag unchanged; only this shadow's own check uses
        // the widened test.
        super.__constructor__(name, nameIsType, encoder)
    }

    /**
     * An encoder reports INFO_TRY_AGAIN_LATER on every call, so the exporter never gets an input
     * buffer; decoders use the normal shadow.
     */
    @Implementation override fun native_dequeueInputBuffer(timeoutUs: Long): Int =
        if (encoder) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)
}
