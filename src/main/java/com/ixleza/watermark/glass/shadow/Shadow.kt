/*
 * The soft drop shadow drawBackdrop paints behind a glass element, and the inner shadow it paints
 * along the inside of the outline.
 */
package com.ixleza.watermark.glass.shadow

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Drop shadow: the outline blurred by [radius], moved by [offset], outside the shape only. */
data class Shadow(
    val radius: Dp = 16.dp,
    val offset: DpOffset = DpOffset(0.dp, 4.dp),
    val color: Color = Color.Black.copy(alpha = 0.14f),
) {
    companion object {
        val Default = Shadow()
    }
}

/** Inner shadow: a blurred band of [radius] along the inside of the outline, drawn at [alpha]. */
data class InnerShadow(
    val radius: Dp = 8.dp,
    val offset: DpOffset = DpOffset(0.dp, 2.dp),
    val color: Color = Color.Black.copy(alpha = 0.2f),
    val alpha: Float = 1f,
)
