/*
 * Turns a completed tap into a text color change on the editor parameters, followed by act.bump().
 */
package com.ixleza.watermark.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.ixleza.watermark.EditorState
import com.ixleza.watermark.MainActivity

suspend fun AwaitPointerEventScope.textColorTapGesture(p: EditorState.Params, color: Int, act: MainActivity) {
    // Passing requireUnconsumed = false lets the gesture start even if another handler already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    // A press that is cancelled or leaves the bounds returns null here, so the color stays
    // unchanged.
    if (waitForUpOrCancellation() != null) {
        p.textColor = color
        act.bump()
    }
}
