/*
 * Completion callback for a clean run. It takes the freed amount, clears the cleaning flag, then
 * shows a toast.
 */
package com.ixleza.watermark.ui

import androidx.compose.runtime.MutableState
import com.ixleza.watermark.MainActivity
import com.ixleza.watermark.R

/** 导出条清理完成回调：结束清理状态并提示释放的空间。 */
internal class ExportBarCleanDone(
    private val act: MainActivity,
    private val cleaning: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(freed: Long) {
        cleaning.value = false
        // fmtMb formats freed for the clean_done string resource.
        act.toast(act.getString(R.string.clean_done, fmtMb(freed)))
    }
}
