/*
 * Exports the logs through DebugLog.exportToDownload and reports the outcome in a toast.
 */
package com.ixleza.watermark.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixleza.watermark.DebugLog
import com.ixleza.watermark.R

/** 导出日志到下载目录。 */
internal class ExportLogAction(
    private val ctx: Context,
    private val showLog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val path = DebugLog.exportToDownload()
        // A null path means the export failed. Otherwise path fills the export_log_done string in a
        // long toast and the panel closes.
        if (path != null) {
            Toast.makeText(ctx.applicationContext, ctx.applicationContext.getString(R.string.export_log_done, path), Toast.LENGTH_LONG).show()
            showLog.value = false
        } else {
            // On failure the panel stays open so the user can try again. This message is a
            // literal, not a string resource.
            Toast.makeText(ctx.applicationContext, "日志导出失败，请检查存储空间", Toast.LENGTH_SHORT).show()
        }
    }
}
