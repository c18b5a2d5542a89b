/*
 * The bright edge drawBackdrop strokes along a glass element's outline.
 */
package com.ixleza.watermark.glass.highlight

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Edge highlight of visible [width], drawn at [alpha]. */
data class Highlight(val width: Dp = 1.dp, val alpha: Float = 1f) {
    companion object {
        val Default = Highlight()
    }
}
