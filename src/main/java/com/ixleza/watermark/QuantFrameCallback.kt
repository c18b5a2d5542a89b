/*
 * Quantize-pass callback for video-sourced GIFs. Frames the timeline gives a positive delay are
 * rendered at the sample size and fed to the quantizer. The frame count and decoded time
 * accumulate for progress and for the encode pass.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

internal class QuantFrameCallback(
    private val activity: MainActivity,
    private val quantTimeline: VideoGifTimeline,
    private val quant: GifQuant.Quantizer,
    private val ed: WatermarkEditorView,
    private val quantW: Int,
    private val quantH: Int,
    private val decoded: Ref.IntRef,
    private val decodedMs: Ref.LongRef,
    private val gifDurMs: Long,
    private val gifMaxFrames: Int,
) : (Bitmap, Int) -> Boolean {
    override fun invoke(bmp: Bitmap, delayMs: Int): Boolean {
        activity.checkCancelled()
        EditorState.exportTimeSec = quantTimeline.elapsedMs / 1000f
        val delayCs = quantTimeline.takeDelayCs(delayMs)
        // Mirrors the encode pass's skip rule, so the palette samples only frames given a positive
        // delay.
        if (delayCs > 0) quant.feed(ed.renderMotionFrame(bmp, quantW, quantH))
        decoded.element += 1
        decodedMs.element += delayMs.coerceAtLeast(1)
        // With a known duration, progress follows time (1500 of 3000 ms gives 25); otherwise it
        // follows frame count; both stay within 12–38.
        val prog = if (gifDurMs > 0)
            (12 + 26 * decodedMs.element / gifDurMs).toInt().coerceIn(12, 38)
        else
            (12 + (decoded.element * 26 / gifMaxFrames)).coerceAtMost(38)
        activity.publishProgress(prog)
        return true
    }
}
