/*
 * Second pass of GIF export. Each frame is rendered at the full output size, mapped to the built
 * palette and appended to the encoder, with elapsed time and the encoded count kept in shared
 * refs.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

internal class FrameEncodeCallback(
    private val activity: MainActivity,
    private val encTimeMs: Ref.LongRef,
    private val ed: WatermarkEditorView,
    private val outW: Ref.IntRef,
    private val outH: Ref.IntRef,
    private val enc: GifEncoder,
    private val palette: GifQuant.Palette,
    private val encoded: Ref.IntRef,
    private val decoded: Ref.IntRef,
) : (Bitmap, Int) -> Unit {
    override fun invoke(bmp: Bitmap, delay: Int) {
        // The exposed time is this frame's start, taken before its delay is added.
        activity.checkCancelled(); EditorState.exportTimeSec = encTimeMs.element / 1000f; encTimeMs.element += delay.coerceAtLeast(1)
        // GIF delays are in hundredths of a second: 45 ms rounds to 5, clamped to 1–100.
        enc.addFrame(palette.toIndices(ed.renderMotionFrame(bmp, outW.element, outH.element)), palette.rgb, (delay/10f).roundToInt().coerceIn(1,100)); bmp.recycle()
        // Progress goes from 40 toward 95 by share of the first-pass count, e.g. 5 of 10 gives 67.
        encoded.element++; activity.publishProgress((40 + encoded.element * 55 / decoded.element.coerceAtLeast(1)).coerceAtMost(95))
    }
}
