/*
 * Pointer loop that never returns on its own. It stops only when the enclosing pointer-input
 * coroutine is cancelled.
 */
package com.ixleza.watermark.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** 编辑页中间内容区：在 Initial 阶段消耗所有指针事件。 */
internal suspend fun AwaitPointerEventScope.consumeEditorContentPointers() {
    while (true) {
        // The Initial pass reaches this node before its children, so the children see every change
        // already consumed.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        e.changes.forEach { it.consume() }
    }
}
