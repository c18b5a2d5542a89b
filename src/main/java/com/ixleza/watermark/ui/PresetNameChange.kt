/*
 * Text-change callback for the preset name field.
 */
package com.ixleza.watermark.ui

import androidx.compose.runtime.MutableState

/** 预设名称变更，最多保留 24 个字符。 */
internal class PresetNameChange(
    private val presetName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // take counts UTF-16 chars, so a 30-char input stores only its first 24.
        presetName.value = name.take(24)
    }
}
