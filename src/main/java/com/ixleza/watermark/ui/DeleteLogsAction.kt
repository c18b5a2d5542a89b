/*
 * Deletes all logs, reports the count in a short toast, then closes the log panel.
 */
package com.ixleza.watermark.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixleza.watermark.DebugLog
import com.ixleza.watermark.R

/** 删除所有日志并提示删除数量。 */
internal class DeleteLogsAction(
    private val ctx: Context,
    private val showLog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // n is the number that deleteAllLogs reports, and it fills the delete_logs_done string.
        val n = DebugLog.deleteAllLogs()
        // The application context supplies both the toast and the string lookup.
        Toast.makeText(ctx.applicationContext, ctx.applicationContext.getString(R.string.delete_logs_done, n), Toast.LENGTH_SHORT).show()
        showLog.value = false
    }
}
