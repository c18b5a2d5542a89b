/*
 * Close callback that only hides the log panel and does not touch the logs.
 */
package com.ixleza.watermark.ui

import androidx.compose.runtime.MutableState

/** 收起日志面板。 */
internal class HideLogAction(
    private val showLog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLog.value = false
    }
}
