/*
 * Recognises animated WebP by walking RIFF chunk headers, and decodes such data into a bounded
 * series of bitmaps. decodeAsync runs all of its setup on its own Handler bound to the caller's
 * Looper. It decodes a downsampled AnimatedImageDrawable, publishes the first frame at once, then
 * starts the animation and copies each frame drawn through the Drawable.Callback. Decoding stops
 * at the frame cap, the deadline, a frame matching the first one, or an exception. finish releases
 * the internal bitmaps and calls onDone at most once.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import java.nio.ByteBuffer

/**
 * Animated WebP support. Detects animated WebP containers and decodes their
 * frames via `ImageDecoder` + `AnimatedImageDrawable`, driven by a Handler on
 * the caller's Looper.
 */
object WebPDecoder {

    /** Quick detection for animated WebP. */
    fun looksLikeAnimatedWebP(bytes: ByteArray): Boolean {
        // Inputs under 30 bytes return false before any index is read.
        if (bytes.size < 30) return false
        // Checks the RIFF tag at bytes 0..3 and the WEBP form type at bytes 8..11. The size field
        // at bytes 4..7 is not checked.
        if (bytes[0] != 'R'.code.toByte() || bytes[1] != 'I'.code.toByte() ||
            bytes[2] != 'F'.code.toByte() || bytes[3] != 'F'.code.toByte()
        ) return false
        if (bytes[8] != 'W'.code.toByte() || bytes[9] != 'E'.code.toByte() ||
            bytes[10] != 'B'.code.toByte() || bytes[11] != 'P'.code.toByte()
        ) return false

        // Chunks begin after the 12-byte file header. Each chunk is a four-character tag followed
        // by a little-endian 32-bit payload size.
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val fourCc = String(bytes, offset, 4, Charsets.US_ASCII)
            val size =
                (bytes[offset + 4].toInt() and 0xFF) or
                    ((bytes[offset + 5].toInt() and 0xFF) shl 8) or
                    ((bytes[offset + 6].toInt() and 0xFF) shl 16) or
                    ((bytes[offset + 7].toInt() and 0xFF) shl 24)
            // A size with the high bit set reads as negative. Adding 8L makes the sum a Long, so
            // large sizes cannot overflow. Any truncated chunk makes the whole check false.
            if (size < 0 || offset + 8L + size > bytes.size) return false
            when (fourCc) {
                "ANIM", "ANMF" -> return true
                "VP8X" -> {
                    if (offset + 9 <= bytes.size && (bytes[offset + 8].toInt() and 0x02) != 0) return true
                    // Not animated by this flag, but keep scanning: the container can include later
                    // animation chunks. Merely seeing VP8X is not sufficient for classification.
                }
                "VP8 ", "VP8L" -> return false
            }
            // Payloads are padded to even length. Example: size 5 advances the offset by 8 + 5 + 1
            // = 14.
            offset += 8 + size + (size and 1)
        }
        return false
    }

    fun decodeAsync(
        handler: Handler,
        ctx: Context,
        bytes: ByteArray,
        maxEdge: Int,
        maxFrames: Int,
        timeoutMs: Int,
        onFrame: (Bitmap, delayMs: Int) -> Unit,
        onDone: (ok: Boolean) -> Unit,
    ) {
        // Own Handler on the caller's Looper, so clearing its callbacks leaves the caller's messages alone.
        val decodeHandler = Handler(handler.looper)
        decodeHandler.post {
            var frameCount = 0
            var firstFrame: Bitmap? = null
            var lastTs = 0L
            // The deadline counts from when the posted block runs, not from the call.
            val deadline = System.currentTimeMillis() + timeoutMs
            var done = false
            var drawable: AnimatedImageDrawable? = null
            var frameBitmap: Bitmap? = null

            // The done flag makes repeat triggers from the timer, the callback and the catch block
            // harmless. removeCallbacksAndMessages clears only decodeHandler's fallback timer and
            // frame runnables.
            fun finish(ok: Boolean) {
                if (done) return
                done = true
                runCatching { drawable?.stop() }
                decodeHandler.removeCallbacksAndMessages(null)
                drawable?.callback = null
                // Only internal copies are recycled here. Bitmaps already passed to onFrame belong
                // to the caller.
                firstFrame?.let { if (!it.isRecycled) it.recycle() }
                firstFrame = null
                frameBitmap?.let { if (!it.isRecycled) it.recycle() }
                frameBitmap = null
                onDone(ok)
            }

            try {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                val decoded = ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                    val longest = maxOf(info.size.width, info.size.height)
                    var sampleSize = 1
                    // Doubles while halving would still leave the longest edge at or above
                    // maxEdge, up to 64. Example: longest 2000 and maxEdge 480 give 2, then 4 (500
                    // px), then stop because 250 < 480. maxEdge values of 0 or less act as 1.
                    while (longest / (sampleSize * 2) >= maxEdge.coerceAtLeast(1) && sampleSize < 64) {
                        sampleSize *= 2
                    }
                    if (sampleSize > 1) decoder.setTargetSampleSize(sampleSize)
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
                // A still WebP does not decode to an AnimatedImageDrawable and ends with failure
                // and no frames.
                if (decoded !is AnimatedImageDrawable) {
                    finish(false)
                    return@post
                }
                drawable = decoded
                // createBitmap rejects dimensions of 0 or less, so each is kept at least 1.
                val frameW = decoded.intrinsicWidth.coerceAtLeast(1)
                val frameH = decoded.intrinsicHeight.coerceAtLeast(1)
                // Reuse one software output bitmap for every frame.
                val frame = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888)
                frameBitmap = frame
                val canvas = Canvas(frame)
                // Repeat so the loop back to the first frame can be detected.
                decoded.repeatCount = 2

                decoded.callback = object : Drawable.Callback {
                    override fun invalidateDrawable(who: Drawable) {
                        if (done) return
                        // The deadline and cap are checked only when a new frame is invalidated.
                        // Success means at least one frame was delivered.
                        if (System.currentTimeMillis() > deadline || frameCount >= maxFrames) {
                            finish(frameCount > 0)
                            return
                        }
                        // Clearing stops transparent areas from keeping pixels of the previous
                        // frame.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        decoded.draw(canvas)
                        val now = System.currentTimeMillis()
                        // The delay is the wall-clock gap between invalidations, clamped to
                        // 16..500 ms. Example: a 1200 ms gap gives 500.
                        val delay = if (lastTs == 0L) 100 else (now - lastTs).toInt().coerceIn(16, 500)
                        // The copy detaches each delivered frame from the reused buffer.
                        val output = frame.copy(Bitmap.Config.ARGB_8888, false)
                        val first = firstFrame
                        // A frame that matches the first one on the sampled grid is treated as the
                        // loop restarting, so decoding stops without delivering it. Before a second
                        // frame it is start()'s redraw of the first frame, which is only skipped.
                        if (first != null && samePixels(output, first)) {
                            output.recycle()
                            if (frameCount > 1) finish(true)
                            return
                        }
                        if (firstFrame == null) firstFrame = output.copy(Bitmap.Config.ARGB_8888, false)
                        lastTs = now
                        frameCount++
                        try { onFrame(output, delay) } catch (e: Throwable) { finish(true); return }
                        if (frameCount >= maxFrames) finish(true)
                    }

                    override fun scheduleDrawable(who: Drawable, what: Runnable, whenMillis: Long) {
                        // Frame-advance runnables go through decodeHandler, so finish cancels
                        // them.
                        decodeHandler.postAtTime(what, whenMillis)
                    }

                    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                        decodeHandler.removeCallbacks(what)
                    }
                }

                // Publish the first frame immediately.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                decoded.draw(canvas)
                val first = frame.copy(Bitmap.Config.ARGB_8888, false)
                // A second copy is kept for comparison, because `first` is handed to the caller.
                firstFrame = first.copy(Bitmap.Config.ARGB_8888, false)
                lastTs = System.currentTimeMillis()
                frameCount++
                onFrame(first, 100)
                // A maxFrames of 1 or less ends here, before the animation starts.
                if (frameCount >= maxFrames) { finish(true); return@post }

                decoded.start()
                // This fallback ends decoding if no invalidation arrives to check the deadline.
                decodeHandler.postDelayed({ finish(frameCount > 0) }, timeoutMs.toLong() + 500L)
            } catch (e: Throwable) {
                // Exceptions from decoding or from onFrame end decoding. Frames already delivered
                // still count as success.
                finish(frameCount > 0)
            }
        }
    }

    private fun samePixels(a: Bitmap, b: Bitmap): Boolean {
        if (a.width != b.width || a.height != b.height) return false
        // Compares a 7×7 grid that includes the corners. Example: for width 100, x takes the
        // values 0, 16, 33, 49, 66, 82 and 99.
        for (gy in 0 until 7) for (gx in 0 until 7) {
            val x = (a.width - 1) * gx / 6
            val y = (a.height - 1) * gy / 6
            if (a.getPixel(x, y) != b.getPixel(x, y)) return false
        }
        return true
    }
}
