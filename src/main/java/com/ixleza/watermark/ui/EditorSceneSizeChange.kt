/*
 * Size-change callback that stores the latest IntSize. Composables that read sceneSize recompose
 * when it changes.
 */
package com.ixleza.watermark.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** 编辑场景尺寸变化时写入 sceneSize。 */
internal class EditorSceneSizeChange(
    private val sceneSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        sceneSize.value = size
    }
}
