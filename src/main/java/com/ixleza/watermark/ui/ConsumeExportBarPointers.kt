/*
 * Endless pointer loop for the export bar. It ends only when its pointer-input coroutine is
 * cancelled.
 */
package com.ixleza.watermark.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** 导出按钮条：在 Initial 阶段消耗所有指针事件。 */
internal suspend fun AwaitPointerEventScope.consumeExportBarPointers() {
    while (true) {
        // Consuming in the Initial pass, before the children see the event, keeps touches from
        // reaching them.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        e.changes.forEach { it.consume() }
    }
}
