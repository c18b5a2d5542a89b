/*
 * Handles one decoded frame of an MP4 export. It stamps the frame with a presentation time,
 * transforms it with onFrame, feeds the result to the encoder and muxer, then advances the
 * timeline and reports progress. All mutable export state arrives as Ref holders, so every call
 * reads and updates the same counters and clocks. The timestamp comes from
 * MotionDecoder.currentFrameTimeUs offset by prefixPts, and is advanced by the frame delay only
 * after encoding. The call always returns true, while EncoderDeadException is rethrown after the
 * frame bitmaps are released.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class Mp4ExporterExportWithEncoderOk1(
    private val videoPts: Ref.LongRef,
    private val prefixPts: Ref.LongRef,
    private val onFrame: (Bitmap) -> Bitmap,
    private val reuseOutput: Boolean,
    private val fi: Ref.IntRef,
    private val framesDone: Ref.IntRef,
    private val lastUiPush: Ref.LongRef,
    private val durEstMs: Ref.LongRef,
    private val onProgress: (Int) -> Unit,
    private val encW: Int,
    private val encH: Int,
    private val encPlanar: Ref.BooleanRef,
    private val enc: MediaCodec,
    private val realCodec: String,
    private val muxStarted: Ref.BooleanRef,
    private val audioExt: Ref.ObjectRef<MediaExtractor?>,
    private val audioMuxTrack: Ref.IntRef,
    private val audioEos: Ref.BooleanRef,
    private val encInfo: MediaCodec.BufferInfo,
    private val mmux: MediaMuxer,
    private val muxTrack: Ref.IntRef,
    private val audioFormat: Ref.ObjectRef<MediaFormat?>,
    private val sourceOriginUs: Ref.LongRef,
    private val audioBuf: java.nio.ByteBuffer,
) : Lambda<Boolean>(2), Function2<Bitmap, Int, Boolean> {
        override fun invoke(bmp: Bitmap, delayMs: Int): Boolean {
            // Video PTS from the decoder's own clock.
            videoPts.element = prefixPts.element + MotionDecoder.currentFrameTimeUs
            // Expose the current video time of this frame to the editor state.
            EditorState.exportTimeSec = videoPts.element / 1_000_000f
            // onFrame may return bmp itself or a new bitmap, and the out != bmp tests decide
            // whether the decoder bitmap is recycled separately.
            val out = onFrame(bmp)
            // Feed encoder, pumping muxer; a dead codec surfaces as Mp4Exporter.EncoderDeadException.
            try {
                // The PTS is passed both as the shared ref and as a value read before the delay is
                // added.
                Mp4Exporter.exportWithEncoderFeed(encW, encH, encPlanar, enc, realCodec, muxStarted, audioExt, audioMuxTrack, audioEos, videoPts,
                    encInfo, mmux, muxTrack, audioFormat, sourceOriginUs, prefixPts, audioBuf, out, videoPts.element)
            } catch (deadError: Mp4Exporter.EncoderDeadException) {
                if (out != bmp) runCatching { bmp.recycle() }   // don't leak this frame
                // Recycling is wrapped in runCatching here so that a failure while recycling
                // cannot replace deadError.
                if (!reuseOutput) runCatching { out.recycle() }
                throw deadError
            }
            // Example: a delay of 33 adds 33,000 µs, while a delay of zero or below still adds
            // 1000 µs.
            videoPts.element += delayMs.coerceAtLeast(1) * 1000L   // advance timeline by this frame's duration

            if (out != bmp) runCatching { bmp.recycle() }   // recycle the decoder bitmap
            // Reusable render target: the encoder has consumed it this tick — do NOT recycle.
            if (!reuseOutput) out.recycle()

            fi.element++
            framesDone.element = fi.element
            val nowT = System.currentTimeMillis()
            // Progress is pushed at most once per 250 ms of wall time.
            if (nowT - lastUiPush.element > 250) {
                lastUiPush.element = nowT
                // Progress 12→90 by video timestamp; falls back to the frame count without a duration estimate.
                val progress = if (durEstMs.element > 0) (12 + (videoPts.element / 1000L) * 78 / durEstMs.element).toInt().coerceIn(12, 90) else minOf(90, 12 + fi.element / 3)
                onProgress(progress)
            }
            return true
        }
    }
