/*
 * Save action for presets. It persists under the current name, hides the save bar, then bumps a
 * counter.
 */
package com.ixleza.watermark.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixleza.watermark.PresetIO

/** 模板页保存按钮：名称非空时保存预设并刷新列表。 */
internal class SavePresetAction(
    private val ctx: Context,
    private val presetName: MutableState<String>,
    private val showSavePreset: MutableState<Boolean>,
    private val presetTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name does nothing, and the save bar stays open.
        if (presetName.value.isNotBlank()) {
            PresetIO.saveLocal(ctx, presetName.value)
            showSavePreset.value = false
            // Incrementing presetTick changes observed state, so readers of it can reload the
            // preset list.
            presetTick.value = presetTick.value + 1
        }
    }
}
