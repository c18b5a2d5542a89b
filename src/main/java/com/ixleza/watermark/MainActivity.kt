/*
 * The app's single activity. It restores the editor state, hosts the Compose editor screen with
 * the preview view, and runs the user's actions: opening photos, animated images and videos
 * (pickers, off-UI-thread decoding, results applied on the UI thread), saving the photo, exporting
 * a motion source as MP4, Google motion photo, vivo live-photo pair or GIF, presets, cache
 * cleaning and the export benchmark. Exports share one progress state and one cancel flag.
 */
package com.ixleza.watermark

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.FileProvider
import com.ixleza.watermark.ui.EditorScreen
import com.ixleza.watermark.ui.LiquidGlassTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

// Kinds of motion load, passed as MotionFrameTask's kind.
private const val KIND_MOTION = 0
private const val KIND_PAIRED = 1
private const val KIND_VIDEO = 2
// EditorState.motionPhotoFormat values (radio order motion_format_google, motion_format_vivo).
private const val MOTION_GOOGLE = 0
// Length of a video's preview decode (and of a GIF made from a video).
private const val PREVIEW_SECONDS = 5
// GIF export: frame cap (WebP source) and output long side (video source).
private const val GIF_MAX_FRAMES = 120
private const val GIF_EDGE = 480

class MainActivity : ComponentActivity() {
    val ui = Handler(Looper.getMainLooper())
    val cancelExportFlag = AtomicBoolean(false)
    var preview: WatermarkEditorView? = null
    val rev = mutableIntStateOf(0)
    /** -1 idle, else 0..100 while an export or save runs. */
    val progress = mutableIntStateOf(-1)

    private val photoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::loadPhoto) }
    private val videoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::loadVideo) }
    private val logoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::importLogo) }
    private val customPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) worker {
            val b = BitmapUtils.loadPreviewCustom(this, u)
            ui.post { if (b == null) toast(getString(R.string.pick_failed)) else { EditorState.setPreviewCustom(b); bump() } }
        }
    }
    private val presetPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) worker {
            val text = runCatching { contentResolver.openInputStream(u)!!.use { it.reader().readText() } }.getOrDefault("")
            ui.post {
                toast(getString(if (PresetIO.import_(this, text)) R.string.preset_import_ok else R.string.preset_import_fail))
                bump()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EditorState.attach(this)
        // First start: nothing saved yet, so save the defaults once and restore them (which fills
        // the device name, model code and time).
        if (!EditorState.restore(this)) { EditorState.persist(this); EditorState.restore(this) }
        App.showCrashLog(this)
        preview = WatermarkEditorView(this)
        setContent { LiquidGlassTheme { EditorScreen(this) } }
    }

    /** Params or source changed: redraw the preview, recompose the screen, persist. */
    fun bump() {
        preview?.refresh()
        rev.intValue++
        EditorState.persist(this)
    }

    fun toast(msg: String) {
        val r = Runnable { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        if (Looper.myLooper() == ui.looper) r.run() else ui.post(r)
    }

    /** UI thread only. A negative value ends the running export: its params snapshot is released. */
    fun setProgressPct(pct: Int) {
        progress.intValue = pct
        if (pct < 0) { EditorState.isExporting = false; EditorState.releaseExportParams() }
    }

    /** Any thread; it is also a cancellation point (see checkCancelled). */
    fun publishProgress(pct: Int) {
        checkCancelled()
        ui.post { if (EditorState.isExporting) progress.intValue = pct }
    }

    /**
     * Throws CancellationException once cancel was pressed: it ends an export's worker, or (on the
     * UI thread) WebPDecoder's decode, whose pass-end callback then reports the cancel.
     */
    fun checkCancelled() {
        if (cancelExportFlag.get()) throw CancellationException()
    }

    /** After an export: deletes the temporary export files when auto clean is on. */
    fun clearExportCacheLight() {
        if (EditorState.params.autoClean) deleteTempFiles(false)
    }

    fun cleanCache(done: (Long) -> Unit) = worker { val freed = deleteTempFiles(true); ui.post { done(freed) } }

    private fun deleteTempFiles(withShare: Boolean): Long {
        val files = cacheDir.listFiles { f -> f.name.startsWith("lgw_") || f.name.startsWith("bench_gpu_") }.orEmpty().toList() +
            if (withShare) File(cacheDir, "share").walkBottomUp().toList() else emptyList()
        return files.sumOf { f -> val n = if (f.isFile) f.length() else 0L; if (f.delete()) n else 0L }
    }

    fun pickPhoto() = photoPicker.launch("image/*")
    fun pickVideo() = videoPicker.launch("video/*")
    fun pickCustomLogo() = logoPicker.launch("image/*")
    fun pickPreviewCustom() = customPicker.launch("image/*")
    fun pickPresetImport() = presetPicker.launch(arrayOf("*/*"))

    fun rotatePhoto() {
        EditorState.photoRotation = (EditorState.photoRotation + 90) % 360
        bump()
    }

    fun cancelExport() = cancelExportFlag.set(true)

    fun sharePreset() {
        runCatching {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", PresetIO.shareFile(this))
            startActivity(Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { toast(getString(R.string.preset_share_fail)) }
    }

    fun runBench() = worker {
        val csv = runCatching { ExportBench.run(this, preview, listOf(3)) }
        toast(csv.getOrNull()?.absolutePath ?: getString(R.string.save_fail, csv.exceptionOrNull()?.message ?: "bench"))
    }

    private fun worker(body: () -> Unit) = Thread(body, "lgw-worker").start()

    // ---------------- loading ----------------

    /** UI thread: replaces the current source with a still (or nothing yet) from [uri]. */
    private fun setSource(uri: Uri?, still: Bitmap?) = with(EditorState) {
        clearMotion()
        isGif = false; gifMovie = null; gifBytes = null; motionDecodeFailed = false
        sourceUri = uri; previewBitmap = still; isDemo = false; photoRotation = 0
    }

    private fun loadPhoto(uri: Uri) = worker {
        try {
            val bytes = BitmapUtils.readBytes(this, uri)
            if (BitmapUtils.looksLikeGif(this, uri, bytes)) {
                val g = BitmapUtils.decodeGif(bytes)
                val dur = BitmapUtils.gifTimeline(bytes)?.sum()?.takeIf { it > 0 } ?: g.duration
                val first = BitmapUtils.decodeCover(bytes)
                ui.post {
                    setSource(uri, first)
                    EditorState.isGif = true; EditorState.gifBytes = bytes; EditorState.gifMovie = g.movie; EditorState.gifDuration = dur
                    bump(); toast(getString(R.string.gif_loaded))
                }
            } else if (WebPDecoder.looksLikeAnimatedWebP(bytes)) {
                val first = BitmapUtils.decodeCover(bytes)
                ui.post { setSource(uri, first); EditorState.webpBytes = bytes; bump(); toast(getString(R.string.webp_loaded)) }
            } else {
                val info = BitmapUtils.decodePreviewBytes(bytes)
                ui.post {
                    setSource(uri, info.bitmap)
                    info.model?.let { EditorState.params.model = it }
                    info.shotTime?.let { EditorState.params.dateText = it }
                    bump()
                }
                val mp4 = MotionPhoto.extractMp4(bytes)
                if (mp4 != null) decodeMotion(info.bitmap, mp4, KIND_MOTION, uri)
                else BitmapUtils.findCompanionVideo(this, uri)?.let { v ->
                    val vb = runCatching { BitmapUtils.readBytes(this, v) }.getOrNull()
                    if (vb != null && VivoLivePhoto.isPaired(bytes, vb)) decodeMotion(info.bitmap, vb, KIND_PAIRED, v)
                }
            }
        } catch (t: Throwable) {
            toast(getString(R.string.pick_failed))
        }
    }

    private fun loadVideo(uri: Uri) = worker {
        val img = BitmapUtils.findCompanionImage(this, uri)
        val cover = img?.let { runCatching { BitmapUtils.decodePreviewBytes(BitmapUtils.readBytes(this, it)).bitmap }.getOrNull() }
        ui.post { setSource(img, cover) }
        decodeMotion(cover, ByteArray(0), KIND_VIDEO, uri)
    }

    /** Worker thread: decodes preview frames (from [bytes], or from [uri] when empty) and hands them to the UI. */
    private fun decodeMotion(cover: Bitmap?, bytes: ByteArray, kind: Int, uri: Uri) {
        val pf = WatermarkPerformancePolicy.forContext(this); val fps = (1000 / pf.animationIntervalMs).toInt()
        val frames = runCatching {
            MotionDecoder.decode(this, bytes, pf.videoFrameEdge, fps, PREVIEW_SECONDS, 30_000, PREVIEW_SECONDS * fps, -1, uri.takeIf { bytes.isEmpty() })
        }.getOrNull()
        ui.post(MotionFrameTask(cover, bytes, kind, frames, this, uri))
    }

    private fun importLogo(uri: Uri) = worker {
        val f = File(File(filesDir, "logos").apply { mkdirs() }, "logo_${System.currentTimeMillis()}.png")
        val ok = runCatching {
            f.writeBytes(BitmapUtils.readBytes(this, uri))
            BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(f.path, this) }.outWidth > 0
        }.getOrDefault(false)
        ui.post {
            if (!ok) { f.delete(); toast(getString(R.string.custom_logo_fail)); return@post }
            val p = EditorState.params
            val e = EditorState.CustomLogoEntry(getString(R.string.custom_logo_default_name), f.path, p.logoShape, p.logoCrop)
            p.customLogos.add(e)
            p.customLogoPath = e.path; p.customLogoName = e.name; p.logoBrand = EditorState.BRAND_CUSTOM
            toast(getString(R.string.custom_logo_saved)); bump()
        }
    }

    // ---------------- saving and exports ----------------

    private fun beginExport(): Boolean {
        if (EditorState.isExporting) { toast(getString(R.string.export_busy)); return false }
        cancelExportFlag.set(false)
        EditorState.captureExportParams()
        EditorState.isExporting = true
        progress.intValue = 0
        return true
    }

    /** Runs [body] (returning the success text) on a worker as one export, then reports and cleans up. */
    private fun exportWorker(body: () -> String) {
        if (!beginExport()) return
        worker {
            val msg = try { body() } catch (t: Throwable) {
                if (cancelExportFlag.get()) getString(R.string.export_cancelled)
                else getString(R.string.save_fail, t.message ?: t.javaClass.simpleName)
            }
            clearExportCacheLight()
            ui.post { setProgressPct(-1); toast(msg) }
        }
    }

    fun savePhoto() = exportWorker {
        val src = EditorState.sourceUri?.let { BitmapUtils.decodeFull(this, it) }
            ?: EditorState.previewBitmap?.copy(Bitmap.Config.ARGB_8888, false) ?: error(getString(R.string.pick_failed))
        publishProgress(40)
        val out = preview!!.renderFull(src)
        src.recycle()
        publishProgress(80)
        getString(R.string.saved_ok, BitmapUtils.saveToGallery(this, out)).also { out.recycle() }
    }

    fun exportMotion() {
        val ed = preview ?: return
        val wp = EditorState.webpBytes
        when {
            wp != null -> exportGifFromWebp(wp, ed)
            EditorState.motionMp4 == null && EditorState.motionUri == null -> toast(getString(R.string.save_fail, getString(R.string.pick_video)))
            EditorState.motionExportFormat == "gif" -> exportWorker { exportGifFromVideo(ed) }
            else -> exportWorker { exportMp4(ed) }
        }
    }

    /** Two decodes of the WebP on the UI looper; the callbacks save and report. */
    private fun exportGifFromWebp(wp: ByteArray, ed: WatermarkEditorView) {
        if (!beginExport()) return
        val outW = Ref.IntRef(); val outH = Ref.IntRef(); val decoded = Ref.IntRef(); val quant = GifQuant.Quantizer()
        WebPDecoder.decodeAsync(ui, this, wp, 960, GIF_MAX_FRAMES, 120_000,
            FrameQuantizeCallback(this, outW, EditorState.photoRotation % 180 != 0, outH, Ref.LongRef(), quant, ed, decoded, GIF_MAX_FRAMES),
            DecodeFinishCallback(this, decoded, FinishFailCallback(this), GIF_MAX_FRAMES, quant, outW, outH, ui, wp, ed))
    }

    /** Worker: quantize pass, palette, encode pass over the first 5 s of the video. */
    private fun exportGifFromVideo(ed: WatermarkEditorView): String {
        val f = EditorState.motionFrames?.firstOrNull() ?: error(getString(R.string.video_decode_fail))
        val rotW = EditorState.photoRotation % 180 != 0
        val k = GIF_EDGE.toFloat() / max(f.width, f.height)
        val outW = ((if (rotW) f.height else f.width) * k).roundToInt().coerceAtLeast(1)
        val outH = ((if (rotW) f.width else f.height) * k).roundToInt().coerceAtLeast(1)
        val gifDurMs = (EditorState.motionDelays?.sum() ?: 0).coerceAtMost(VideoGifTimeline.MAX_DURATION_MS).toLong()
        val quant = GifQuant.Quantizer(); val decoded = Ref.IntRef()
        gifPass(QuantFrameCallback(this, VideoGifTimeline(), quant, ed, outW * 3 / 4, outH * 3 / 4, decoded, Ref.LongRef(), gifDurMs, GIF_MAX_FRAMES))
        checkCancelled()
        if (decoded.element < 1) error(getString(R.string.video_decode_fail))
        val palette = quant.build(256)
        val enc = GifEncoder(outW, outH, 5, true)
        gifPass(EncodedFrameCallback(this, VideoGifTimeline(), enc, palette, ed, outW, outH, Ref.IntRef(), decoded))
        checkCancelled()
        val bytes = enc.finish()
        publishProgress(98)
        return getString(R.string.saved_ok, BitmapUtils.saveGifToGallery(this, bytes))
    }

    private fun gifPass(onFrame: (Bitmap, Int) -> Boolean) = MotionDecoder.decodeFramesWithDelay(
        this, EditorState.motionMp4 ?: ByteArray(0), GIF_EDGE, 25, 120_000, Int.MAX_VALUE, onFrame,
        EditorState.motionForceVideoRot, EditorState.motionUri, VideoGifTimeline.MAX_DURATION_MS.toLong())

    /** Worker: watermarked MP4, saved plain, or with the watermarked still as a motion photo. */
    private fun exportMp4(ed: WatermarkEditorView): String {
        val mp4 = Mp4Exporter.export(this, EditorState.motionMp4 ?: ByteArray(0), EditorState.photoRotation,
            WatermarkFrameRenderer(resources.displayMetrics.density, this), ProgressReporter(this),
            srcUri = EditorState.motionUri, forceVideoRotation = EditorState.motionForceVideoRot,
            watermarkRenderer = ed.takeIf { EditorState.params.exportMode != 1 }, isCancelled = cancelExportFlag::get)
            ?: error(Mp4Exporter.lastFailReason)
        publishProgress(88)
        val base = "LGM_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val copyMp4 = { os: OutputStream -> mp4.inputStream().use { it.copyTo(os) }; Unit }
        val cover = EditorState.motionCoverBitmap
            ?: return getString(R.string.saved_ok, saveToDcim("$base.mp4", "video/mp4", copyMp4))
        EditorState.exportTimeSec = 0f
        val src = EditorState.sourceUri?.let { BitmapUtils.decodeFull(this, it) } ?: cover.copy(Bitmap.Config.ARGB_8888, false)
        val jpg = ByteArrayOutputStream().also { os -> ed.renderFull(src).apply { compress(Bitmap.CompressFormat.JPEG, 95, os); recycle() } }.toByteArray()
        src.recycle()
        publishProgress(94)
        val path = if (EditorState.motionPhotoFormat == MOTION_GOOGLE) {
            saveToDcim("$base.jpg", "image/jpeg") { os -> os.write(withMicroVideoXmp(jpg, mp4.length())); copyMp4(os) }
        } else {
            val id = VivoLivePhoto.generateId()
            saveToDcim("$base.mp4", "video/mp4") { os -> copyMp4(os); os.write(VivoLivePhoto.mp4Tail(id)) }
            saveToDcim("$base.jpg", "image/jpeg") { os -> os.write(jpg); os.write(VivoLivePhoto.jpgTail(id)) }
        }
        return getString(R.string.saved_ok, path)
    }

    /** Inserts an XMP APP1 segment after SOI that marks the last [videoLen] bytes of the file as the motion video. */
    private fun withMicroVideoXmp(jpg: ByteArray, videoLen: Long): ByteArray {
        val xmp = ("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF " +
            "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\" " +
            "xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\" GCamera:MicroVideo=\"1\" " +
            "GCamera:MicroVideoVersion=\"1\" GCamera:MicroVideoOffset=\"$videoLen\"/></rdf:RDF></x:xmpmeta>").toByteArray()
        val n = xmp.size + 2
        return ByteArrayOutputStream().apply {
            write(jpg, 0, 2); write(0xFF); write(0xE1); write(n shr 8); write(n and 0xFF); write(xmp); write(jpg, 2, jpg.size - 2)
        }.toByteArray()
    }

    /** Writes a new DCIM/LiquidGlass gallery item (image or video by [mime]) and returns its path. */
    private fun saveToDcim(name: String, mime: String, write: (OutputStream) -> Unit): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val f = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "LiquidGlass").apply { mkdirs() }, name)
            f.outputStream().use(write)
            MediaScannerConnection.scanFile(this, arrayOf(f.path), arrayOf(mime), null)
            return f.path
        }
        val col = if (mime.startsWith("video")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val v = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/LiquidGlass"); put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(col, v) ?: error("MediaStore insert failed")
        try {
            (contentResolver.openOutputStream(uri) ?: error("MediaStore output failed")).use(write)
        } finally {
            v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0); contentResolver.update(uri, v, null, null)
        }
        return "DCIM/LiquidGlass/$name"
    }
}

/**
 * UI thread: publishes a finished motion decode. [kind] is the load kind: an embedded motion
 * photo or a vivo pair (both with the still already shown, [bitmap] being that still) or a video
 * ([bitmap] its companion image, if any). Non-empty [bytes] are the video itself, else [uri] is.
 */
fun handleDecodedFrames(bitmap: Bitmap?, bytes: ByteArray, kind: Int, frames: MotionDecoder.Frames?, activity: MainActivity, uri: Uri) {
    val list = frames?.frames
    EditorState.motionDecodeFailed = list.isNullOrEmpty()
    if (list.isNullOrEmpty()) {
        if (EditorState.previewBitmap == null) EditorState.isDemo = true
        activity.toast(activity.getString(if (kind == KIND_VIDEO) R.string.video_decode_fail else R.string.motion_decode_fail))
    } else {
        EditorState.motionFrames = list; EditorState.motionDelays = frames.delays; EditorState.motionCoverBitmap = bitmap
        if (bytes.isNotEmpty()) EditorState.motionMp4 = bytes else EditorState.motionUri = uri
        if (EditorState.previewBitmap == null) EditorState.previewBitmap = bitmap ?: list[0]
        activity.toast(activity.getString(when (kind) {
            KIND_VIDEO -> R.string.video_loaded
            KIND_PAIRED -> R.string.motion_paired
            else -> R.string.motion_loaded
        }))
    }
    activity.bump()
}
