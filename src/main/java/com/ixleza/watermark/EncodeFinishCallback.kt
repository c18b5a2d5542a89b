/*
 * Ends the encode pass. On cancel it clears the cache and reports cancellation, and on failure or
 * zero frames it reports an error. Otherwise it finishes the GIF, saves it to the gallery and
 * reports the saved location.
 */
package com.ixleza.watermark

import kotlin.jvm.internal.Ref

internal class EncodeFinishCallback(
    private val activity: MainActivity,
    private val encoded: Ref.IntRef,
    private val finishFail: (String) -> Boolean,
    private val enc: GifEncoder,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Cancellation is checked first, so a cancelled export never reports a decode failure.
        if (activity.cancelExportFlag.get()) { runCatching { activity.clearExportCacheLight() }; activity.ui.post { activity.setProgressPct(-1); activity.toast(activity.getString(R.string.export_cancelled)) }; return }; if (!ok || encoded.element<1) { finishFail(activity.getString(R.string.webp_decode_fail)); return }
        val gifBytes = enc.finish(); activity.publishProgress(98)
        // A save failure is reported through finishFail; the success toast comes 250 ms after
        // progress reaches 100.
        val uri=runCatching { BitmapUtils.saveGifToGallery(activity, gifBytes) }.getOrElse { finishFail(it.message ?: "保存失败"); return }; activity.publishProgress(100); activity.ui.postDelayed({ activity.clearExportCacheLight(); activity.setProgressPct(-1); activity.toast(activity.getString(R.string.saved_ok,uri)) }, 250)
    }
}
