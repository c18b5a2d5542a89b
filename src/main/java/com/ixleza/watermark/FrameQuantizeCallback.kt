/*
 * First pass of GIF export. Each decoded frame is rendered with the watermark at a reduced size
 * and fed to the quantizer so it can collect colors. Shared refs record the output size, elapsed
 * time and frame count for the encode pass.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** GIF 帧量化回调。 */
internal class FrameQuantizeCallback(
    private val activity: MainActivity,
    private val outW: Ref.IntRef,
    private val rotW: Boolean,
    private val outH: Ref.IntRef,
    private val quantTimeMs: Ref.LongRef,
    private val quant: GifQuant.Quantizer,
    private val ed: WatermarkEditorView,
    private val decoded: Ref.IntRef,
    private val gifMaxFrames: Int,
) : (Bitmap, Int) -> Unit {
    override fun invoke(bmp: Bitmap, delay: Int) {
        // Output size is fixed from the first frame only; rotW swaps width and height, and each
        // side is at least 1.
        activity.checkCancelled(); if (outW.element == 0) { val rw=bmp.width.coerceAtLeast(1); val rh=bmp.height.coerceAtLeast(1); outW.element=if(rotW)rh else rw; outH.element=if(rotW)rw else rh }
        EditorState.exportTimeSec = quantTimeMs.element / 1000f; quantTimeMs.element += delay.coerceAtLeast(1)
        // Sample frames are capped at 360 px on the long side, e.g. 720x480 is fed as 360x240; the
        // source bitmap is recycled after rendering.
        val quantScale = min(1f, 360f / max(outW.element, outH.element)); quant.feed(ed.renderMotionFrame(bmp, (outW.element*quantScale).roundToInt().coerceAtLeast(1), (outH.element*quantScale).roundToInt().coerceAtLeast(1))); bmp.recycle()
        // Progress is 12 plus a 0–26 share by frame count, capped at 50.
        decoded.element++; activity.publishProgress((decoded.element * 26 / gifMaxFrames).coerceAtMost(38) + 12)
    }
}
