/*
 * Encode-pass callback for video-sourced GIFs. Each frame takes its delay from the timeline, and
 * only frames given a positive delay are rendered, palette-mapped and added; returning true keeps
 * decoding going.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

internal class EncodedFrameCallback(
    private val activity: MainActivity,
    private val encodeTimeline: VideoGifTimeline,
    private val enc: GifEncoder,
    private val palette: GifQuant.Palette,
    private val ed: WatermarkEditorView,
    private val outW: Int,
    private val outH: Int,
    private val encoded: Ref.IntRef,
    private val decoded: Ref.IntRef,
) : (Bitmap, Int) -> Boolean {
    override fun invoke(bmp: Bitmap, delayMs: Int): Boolean {
        activity.checkCancelled()
        EditorState.exportTimeSec = encodeTimeline.elapsedMs / 1000f
        val delayCs = encodeTimeline.takeDelayCs(delayMs)
        // A zero delay skips the frame, but it still counts toward progress.
        if (delayCs > 0) enc.addFrame(palette.toIndices(ed.renderMotionFrame(bmp, outW, outH)), palette.rgb, delayCs)
        // Progress is 40 plus the encoded frames' share of 55 over the quantize-pass count, capped
        // at 95.
        encoded.element++
        activity.publishProgress((40 + encoded.element * 55 / decoded.element.coerceAtLeast(1)).coerceAtMost(95))
        return true
    }
}
