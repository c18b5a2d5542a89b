/*
 * Dismiss callback that only sets showSavePreset to false and leaves the typed name as it was.
 */
package com.ixleza.watermark.ui

import androidx.compose.runtime.MutableState

/** 收起保存预设条。 */
internal class HideSavePresetAction(
    private val showSavePreset: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSavePreset.value = false
    }
}
