/*
 * Decodes the video of a motion photo or a video file into upright ARGB_8888 bitmaps with
 * strictly increasing, zero-based times. The primary path feeds MediaExtractor samples to a
 * decoder from CodecSelector and converts its YUV 4:2:0 output (Image planes, or a planar /
 * semi-planar ByteBuffer laid out by the output format) to ARGB. If that path fails or stalls
 * before the end, MediaMetadataRetriever extraction resumes after the last decoded frame, split
 * into MotionDecoderTask chunks whose frames are put back in order through a priority queue.
 * decode collects the frames with their delays; decodeFrames streams them with their times;
 * decodeFramesWithDelay streams them with exact delays through DecodedFrameCallback.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object MotionDecoder {
    /** Decoded frames (owned by the caller), their display delays in ms and the rotation applied. */
    class Frames(val frames: List<Bitmap>, val delays: IntArray, val rotation: Int)

    /** One retriever frame: its sequence number (queue order), the frame or null, its source time. */
    class RetFrame(val seq: Int, val bitmap: Bitmap?, val timeUs: Long)

    /** True when the last run on any thread decoded through to the end of what was asked. */
    @Volatile var lastRunReachedEnd = false
        private set
    @Volatile var lastFailReason = ""
        private set

    /** Time and end (µs) of the frame being handed to a callback on this thread. */
    private val frameTimeUs = ThreadLocal<Long>()
    val frameEndUs = ThreadLocal<Long>()
    fun getCurrentFrameTimeUs(): Long = frameTimeUs.get() ?: 0L

    private const val CHUNK = 16
    private val SEMI_PLANAR = setOf(
        CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
        CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar, CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
    )

    fun copyUriToFile(ctx: Context, uri: Uri, dst: File): Boolean = try {
        (ctx.contentResolver.openInputStream(uri) ?: error("无法打开 $uri")).use { i -> dst.outputStream().use { i.copyTo(it) } }
        true
    } catch (t: Throwable) {
        lastFailReason = "源视频复制失败：${t.message}"; false
    }

    /** Container rotation to 0/90/180/270 (nearest quarter turn). */
    fun normalizeVideoRotation(rot: Int, w: Int, h: Int): Int = ((rot % 360 + 360) % 360 + 45) / 90 % 4 * 90

    /**
     * Decodes at most [maxFrames] frames of the first [maxSeconds] s (0 = all) from [bytes], or from
     * [uri] when [bytes] is empty. [forceRotation] < 0 keeps the container's rotation. Null when no
     * frame came out.
     */
    fun decode(
        ctx: Context, bytes: ByteArray, maxEdge: Int, fpsCap: Int, maxSeconds: Int, timeoutMs: Int,
        maxFrames: Int, forceRotation: Int, uri: Uri?
    ): Frames? {
        val frames = ArrayList<Bitmap>(); val times = ArrayList<Long>(); var end = 0L
        val rot = runDecoders(ctx, bytes, uri, maxEdge, fpsCap, timeoutMs, maxFrames, forceRotation, maxSeconds * 1000L) { b, t ->
            frames += b; times += t; end = frameEndUs.get()!!; true
        } ?: return null
        return Frames(frames, IntArray(frames.size) { FrameTiming.delayMs(times[it], times.getOrElse(it + 1) { end }) }, rot)
    }

    /** Streams every frame with its time (µs from the first frame); the frame is recycled after [onFrame]. */
    fun decodeFrames(
        ctx: Context, bytes: ByteArray, maxEdge: Int, fpsCap: Int, timeoutMs: Int, maxFrames: Int,
        onFrame: (Bitmap, Long) -> Unit, rotation: Int, uri: Uri?, maxDurationMs: Long
    ): Boolean = runDecoders(ctx, bytes, uri, maxEdge, fpsCap, timeoutMs, maxFrames, rotation, maxDurationMs) { b, t ->
        try { onFrame(b, t) } finally { b.recycle() }
        true
    } != null

    /**
     * Streams every frame with its delay in ms (up to the next frame's start); [onFrame] returning
     * false stops decoding. True when at least one frame was delivered.
     */
    fun decodeFramesWithDelay(
        ctx: Context, bytes: ByteArray, maxEdge: Int, fpsCap: Int, timeoutMs: Int, maxFrames: Int,
        onFrame: (Bitmap, Int) -> Boolean, rotation: Int, uri: Uri?, maxDurationMs: Long
    ): Boolean {
        val pending = Ref.ObjectRef<Bitmap?>(); val time = Ref.LongRef(); val delay = Ref.IntRef(); val end = Ref.LongRef()
        val consumed = Ref.IntRef(); val aborted = Ref.BooleanRef()
        val held = DecodedFrameCallback(pending, time, delay, end, onFrame, consumed, aborted)
        runDecoders(ctx, bytes, uri, maxEdge, fpsCap, timeoutMs, maxFrames, rotation, maxDurationMs) { b, t ->
            held(b, FrameTiming.delayMs(t, frameEndUs.get()!!))
        }
        emitPending(pending, end, time, delay, onFrame, consumed, aborted, end.element)
        return consumed.element > 0
    }

    /**
     * Hands the pending frame to [onFrame] with its delay up to [nextStartUs] (or its own end, or its
     * stored delay when neither is later), then recycles it. False when [onFrame] asked to stop.
     */
    internal fun emitPending(
        pending: Ref.ObjectRef<Bitmap?>, pendingEndUs: Ref.LongRef, pendingTimeUs: Ref.LongRef, pendingDelayMs: Ref.IntRef,
        onFrame: (Bitmap, Int) -> Boolean, consumed: Ref.IntRef, aborted: Ref.BooleanRef, nextStartUs: Long
    ): Boolean {
        val bmp = pending.element ?: return true
        pending.element = null
        val t = pendingTimeUs.element
        val end = if (nextStartUs > t) nextStartUs else pendingEndUs.element
        consumed.element++
        val more = try { onFrame(bmp, if (end > t) FrameTiming.delayMs(t, end) else pendingDelayMs.element) }
        finally { if (!bmp.isRecycled) bmp.recycle() }
        if (!more) aborted.element = true
        return more
    }

    /**
     * Retriever worker: extracts frames [startIndex, endIndex) at timeUs + (i - firstFrame) ×
     * frameTimeUs and puts one RetFrame per index (null bitmap when extraction failed or was
     * cancelled), so the reader never waits on a gap. [counter] counts extracted frames.
     */
    fun runDecode(
        path: String, uri: Uri?, context: Context?, startIndex: Int, endIndex: Int, cancelled: AtomicBoolean, timeUs: Long,
        queue: PriorityBlockingQueue<RetFrame>, chunk: Int, counter: AtomicInteger, frameTimeUs: Long, firstFrame: Int, lastFrame: Int
    ) {
        val mmr = runCatching { retriever(path, uri, context) }
            .onFailure { DebugLog.log("DECODE", "抽帧任务 $chunk（帧 $startIndex..${endIndex - 1}/$lastFrame）无法打开：$it") }.getOrNull()
        try {
            for (i in startIndex until endIndex) {
                val t = timeUs + (i - firstFrame) * frameTimeUs
                val b = if (cancelled.get()) null else runCatching { mmr?.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST) }.getOrNull()
                if (b != null) counter.incrementAndGet()
                queue.put(RetFrame(i, b, t))
            }
        } finally { runCatching { mmr?.release() } }
    }

    private fun retriever(path: String, uri: Uri?, ctx: Context?) =
        MediaMetadataRetriever().apply { if (uri != null && ctx != null) setDataSource(ctx, uri) else setDataSource(path) }

    private fun MediaFormat.int(key: String, def: Int) = runCatching { getInteger(key) }.getOrDefault(def)

    /** Wraps an exception thrown by the caller's callback, so the decode paths pass it on instead of falling back. */
    private class Passed(cause: Throwable) : RuntimeException(cause)

    /** Runs the codec path, then the retriever for what it left; returns the rotation applied, or null without frames. */
    private fun runDecoders(
        ctx: Context, bytes: ByteArray, uri: Uri?, maxEdge: Int, fpsCap: Int, timeoutMs: Int, maxFrames: Int,
        rotation: Int, maxDurationMs: Long, sink: (Bitmap, Long) -> Boolean
    ): Int? {
        lastRunReachedEnd = false; lastFailReason = ""
        val tmp = if (bytes.isNotEmpty()) File(ctx.cacheDir, "lgw_dec_${System.nanoTime()}.mp4").apply { writeBytes(bytes) } else null
        val local = tmp?.path ?: uri?.takeIf { it.scheme == null || it.scheme == "file" }?.path
        val r = Run(ctx, local ?: "", if (local == null) uri else null, maxEdge, fpsCap.coerceIn(1, 240), timeoutMs, maxFrames,
            if (rotation >= 0) normalizeVideoRotation(rotation, 0, 0) else -1,
            if (maxDurationMs > 0) maxDurationMs * 1000 else Long.MAX_VALUE / 4, sink)
        try {
            r.codec()
            if (!r.ended || r.count == 0) r.extract()
        } catch (p: Passed) {
            throw p.cause!!
        } finally { tmp?.delete() }
        lastRunReachedEnd = r.ended
        if (r.count == 0) lastFailReason = lastFailReason.ifBlank { "解码器无有效帧输出" }
        return if (r.count > 0) r.rot else null
    }

    private class Plane(val buf: ByteBuffer, val off: Int, val row: Int, val pix: Int) {
        fun at(x: Int, y: Int) = buf.get(off + y * row + x * pix).toInt() and 0xFF
    }

    /** BT.601 limited-range YUV 4:2:0 (w×h visible from left/top) to a mutable ARGB_8888 bitmap. */
    private fun yuvBitmap(w: Int, h: Int, left: Int, top: Int, y: Plane, u: Plane, v: Plane): Bitmap {
        fun clip(x: Int) = ((x + 512) shr 10).coerceIn(0, 255)
        val px = IntArray(w * h)
        for (j in 0 until h) for (i in 0 until w) {
            val c = (y.at(left + i, top + j) - 16).coerceAtLeast(0) * 1192
            val d = u.at((left + i) shr 1, (top + j) shr 1) - 128
            val e = v.at((left + i) shr 1, (top + j) shr 1) - 128
            px[j * w + i] = -0x1000000 or (clip(c + 1634 * e) shl 16) or (clip(c - 833 * e - 400 * d) shl 8) or clip(c + 2066 * d)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    /** Output buffer [idx] as a bitmap: Image planes when the codec offers them, else the ByteBuffer layout of [f]. */
    private fun outputBitmap(dec: MediaCodec, idx: Int, info: MediaCodec.BufferInfo, f: MediaFormat, tw: Int, th: Int): Bitmap {
        runCatching { dec.getOutputImage(idx) }.getOrNull()?.use { img ->
            val (y, u, v) = img.planes.map { Plane(it.buffer, 0, it.rowStride, it.pixelStride) }
            val c = img.cropRect
            return yuvBitmap(c.width(), c.height(), c.left, c.top, y, u, v)
        }
        val buf = dec.getOutputBuffer(idx) ?: error("输出缓冲不可用")
        val w = f.int(MediaFormat.KEY_WIDTH, tw); val h = f.int(MediaFormat.KEY_HEIGHT, th)
        val stride = max(f.int(MediaFormat.KEY_STRIDE, w), w); val slice = max(f.int(MediaFormat.KEY_SLICE_HEIGHT, h), h)
        val left = f.int(MediaFormat.KEY_CROP_LEFT, 0); val top = f.int(MediaFormat.KEY_CROP_TOP, 0)
        val cw = f.int(MediaFormat.KEY_CROP_RIGHT, w - 1) - left + 1; val ch = f.int(MediaFormat.KEY_CROP_BOTTOM, h - 1) - top + 1
        val o = info.offset; val ySize = stride * slice
        val y = Plane(buf, o, stride, 1)
        return if (f.int(MediaFormat.KEY_COLOR_FORMAT, 0) in SEMI_PLANAR)
            yuvBitmap(cw, ch, left, top, y, Plane(buf, o + ySize, stride, 2), Plane(buf, o + ySize + 1, stride, 2))
        else yuvBitmap(cw, ch, left, top, y, Plane(buf, o + ySize, stride / 2, 1), Plane(buf, o + ySize + stride / 2 * (slice / 2), stride / 2, 1))
    }

    /** State of one decode run, shared by the codec path and the retriever path that resumes it. */
    private class Run(
        val ctx: Context, val path: String, val uri: Uri?, val maxEdge: Int, val fpsCap: Int, timeoutMs: Int,
        val maxFrames: Int, var rot: Int, val limitUs: Long, val sink: (Bitmap, Long) -> Boolean
    ) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var fps = 30
        var timeline: VideoTimeline? = null
        var count = 0
        var lastSrcUs = -1L
        var lastOutUs = 0L
        var ended = false

        /** Scales [b] within maxEdge and turns it by [deg] clockwise; returns a mutable ARGB_8888 bitmap. */
        fun upright(b: Bitmap, deg: Int): Bitmap {
            val s = min(1f, maxEdge.toFloat() / max(b.width, b.height))
            if (deg == 0 && s >= 1f && b.isMutable && b.config == Bitmap.Config.ARGB_8888) return b
            val sw = (b.width * s).roundToInt().coerceAtLeast(1); val sh = (b.height * s).roundToInt().coerceAtLeast(1)
            val out = if (deg % 180 == 0) Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(sh, sw, Bitmap.Config.ARGB_8888)
            val m = Matrix().apply {
                setScale(sw / b.width.toFloat(), sh / b.height.toFloat()); postRotate(deg.toFloat())
                when (deg) { 90 -> postTranslate(sh.toFloat(), 0f); 180 -> postTranslate(sw.toFloat(), sh.toFloat()); 270 -> postTranslate(0f, sw.toFloat()) }
            }
            Canvas(out).drawBitmap(b, m, Paint(Paint.FILTER_BITMAP_FLAG))
            b.recycle()
            return out
        }

        /** Hands one source frame on (after time, fps cap and limits); false when decoding should stop. */
        fun deliver(raw: Bitmap, srcUs: Long, deg: Int): Boolean {
            if (srcUs <= lastSrcUs) { raw.recycle(); return true }
            lastSrcUs = srcUs
            val t = (timeline ?: VideoTimeline(fps).also { timeline = it }).next(srcUs)
            if (t >= limitUs) { raw.recycle(); ended = true; return false }
            if (count > 0 && (t - lastOutUs) * fpsCap < 900_000L) { raw.recycle(); return true }
            lastOutUs = t; count++
            frameTimeUs.set(t); frameEndUs.set(t + 1_000_000L / min(fps, fpsCap))
            val more = try { sink(upright(raw, deg), t) } catch (e: Throwable) { throw Passed(e) }
            if (!more || count >= maxFrames) ended = true
            return !ended
        }

        fun fail(why: String) { lastFailReason = why; DebugLog.log("DECODE", why) }

        fun codec() {
            val ex = MediaExtractor()
            var dec: MediaCodec? = null
            try {
                if (uri != null) ex.setDataSource(ctx, uri, null) else ex.setDataSource(path)
                val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                    ?: error("无视频轨")
                val fmt = ex.getTrackFormat(track); ex.selectTrack(track)
                val tw = fmt.int(MediaFormat.KEY_WIDTH, 0); val th = fmt.int(MediaFormat.KEY_HEIGHT, 0)
                fps = fmt.int(MediaFormat.KEY_FRAME_RATE, fps).coerceIn(1, 240)
                if (rot < 0) rot = normalizeVideoRotation(fmt.int(MediaFormat.KEY_ROTATION, 0), tw, th)
                fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
                val d = CodecSelector.createConfiguredDecoder(fmt.getString(MediaFormat.KEY_MIME), fmt, null, 0) ?: error("无可用解码器")
                dec = d
                d.start()
                var outFmt = d.outputFormat
                val info = MediaCodec.BufferInfo()
                var inEos = false
                while (System.currentTimeMillis() < deadline) {
                    if (!inEos) {
                        val i = d.dequeueInputBuffer(10_000L)
                        if (i >= 0) {
                            val n = ex.readSampleData(d.getInputBuffer(i)!!, 0)
                            if (n < 0) { d.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                            else { d.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                        }
                    }
                    val o = d.dequeueOutputBuffer(info, 10_000L)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outFmt = d.outputFormat
                    if (o < 0) continue
                    val bmp = if (info.size > 0) outputBitmap(d, o, info, outFmt, tw, th) else null
                    d.releaseOutputBuffer(o, false)
                    if (bmp != null && !deliver(bmp, info.presentationTimeUs, rot)) return
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { ended = true; return }
                }
                fail("系统解码超时：$count 帧")
            } catch (t: Throwable) {
                if (t is Passed) throw t
                fail("系统解码失败：$t")
            } finally {
                runCatching { dec?.stop() }; runCatching { dec?.release() }; runCatching { ex.release() }
            }
        }

        /** Extracts the frames after the last decoded one, in CHUNK-frame tasks on a small pool, and delivers them in order. */
        fun extract() {
            ended = false
            val cancelled = AtomicBoolean(); val made = AtomicInteger()
            val queue = PriorityBlockingQueue(CHUNK, compareBy(RetFrameSeqKey))
            val pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(1, 4))
            try {
                val mmr = retriever(path, uri, ctx)
                fun meta(k: Int) = mmr.extractMetadata(k)?.toLongOrNull() ?: 0L
                val durUs = meta(MediaMetadataRetriever.METADATA_KEY_DURATION) * 1000
                val mmrRot = normalizeVideoRotation(meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(), 0, 0)
                val n = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                mmr.release()
                if (durUs <= 0) error("时长未知")
                if (n > 0) fps = ((n * 1_000_000L + durUs / 2) / durUs).toInt().coerceIn(1, 240)
                if (rot < 0) rot = mmrRot
                val step = 1_000_000L / min(fps, fpsCap)
                val start = if (lastSrcUs >= 0) lastSrcUs + step else 0L
                val endUs = min(durUs, (timeline?.originUs ?: 0L) + limitUs)
                val last = min(Math.floorDiv(endUs - 1 - start, step), (maxFrames - count - 1).toLong()).toInt()
                for (c in 0..last / CHUNK) pool.execute(MotionDecoderTask(path, uri, ctx, c * CHUNK, min(last + 1, c * CHUNK + CHUNK),
                    cancelled, start, queue, c, made, step, 0, last))
                // Retriever frames are already upright for the container rotation.
                val deg = (rot - mmrRot + 360) % 360
                var next = 0
                while (next <= last && System.currentTimeMillis() < deadline) {
                    val f = queue.peek()
                    if (f == null || f.seq != next) { Thread.sleep(5); continue }
                    queue.poll(); next++
                    if (f.bitmap != null && !deliver(f.bitmap, f.timeUs, deg)) return
                }
                if (next > last) ended = true else fail("抽帧超时：$next/${last + 1}，已取得 ${made.get()} 帧")
            } catch (t: Throwable) {
                if (t is Passed) throw t
                fail("抽帧失败：$t")
            } finally {
                cancelled.set(true); pool.shutdownNow()
                queue.forEach { it.bitmap?.recycle() }
            }
        }
    }
}
