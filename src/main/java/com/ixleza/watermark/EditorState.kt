/*
 * Keeps the global dark-mode flag in Compose state so that readers recompose on change;
 * setDarkMode updates it, the editor params and the saved value together.
 */
package com.ixleza.watermark

import androidx.compose.runtime.mutableStateOf

// API 档位
const val API_DEFAULT = 0
const val API_HIGH = 1
const val API_LOW = 2

// 字体模式：0 默认 1 系统
const val FONT_MODE_DEFAULT = 0
const val FONT_MODE_SYSTEM = 1

// 深色模式状态（默认开启）
private val _darkGlobal = mutableStateOf(true)
var darkModeState: Boolean
    get() = _darkGlobal.value
    internal set(v) { _darkGlobal.value = v }

// 切换深色模式：设状态 + 写参数 + 保存全局
fun setDarkMode(v: Boolean) {
    darkModeState = v
    EditorState.params.darkMode = v
    EditorState.saveDarkGlobal(v)
}
