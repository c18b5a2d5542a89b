/*
 * Ends the quantize pass and starts the encode pass. After the cancel and failure checks, it
 * builds a palette from the fed colors and creates the encoder with the size fixed in the first
 * pass. It then decodes the same WebP bytes again with the encode callbacks.
 */
package com.ixleza.watermark

import android.os.Handler
import kotlin.jvm.internal.Ref

internal class DecodeFinishCallback(
    private val activity: MainActivity,
    private val decoded: Ref.IntRef,
    private val finishFail: (String) -> Boolean,
    private val gifMaxFrames: Int,
    private val quant: GifQuant.Quantizer,
    private val outW: Ref.IntRef,
    private val outH: Ref.IntRef,
    private val mainH: Handler,
    private val wp: ByteArray,
    private val ed: WatermarkEditorView,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Zero decoded frames counts as a failure even when the decoder reports success.
        if (activity.cancelExportFlag.get()) { runCatching { activity.clearExportCacheLight() }; activity.ui.post { activity.setProgressPct(-1); activity.toast(activity.getString(R.string.export_cancelled)) }; return }; if (!ok || decoded.element<1) { finishFail(activity.getString(R.string.webp_decode_fail)); return }
        // Reaching the frame limit only warns the user; the export still continues.
        if (decoded.element>=gifMaxFrames) activity.ui.post { activity.toast(activity.getString(R.string.gif_truncated)) }
        // The second decode uses the same frame limit as the first; 256 is the largest GIF
        // palette.
        val palette = quant.build(256); val enc = GifEncoder(outW.element, outH.element, 5, true); val encoded=Ref.IntRef(); val encTimeMs=Ref.LongRef(); WebPDecoder.decodeAsync(mainH, activity, wp, 960, gifMaxFrames, 120_000,
            FrameEncodeCallback(activity, encTimeMs, ed, outW, outH, enc, palette, encoded, decoded),
            EncodeFinishCallback(activity, encoded, finishFail, enc))
    }
}
