package com.ixleza.watermark.glass

import androidx.compose.ui.graphics.Shape

/** Lens parameters for the software (LOW quality) tier. */
class SoftwareLens(
    val heightPx: Float,
    val amountPx: Float,
    val shape: Shape,
) {
    /**
     * Magnification derived from [amountPx] relative to [shortSide], clamped to 0..0.3;
     * 0 when the side is at most 1px or the amount is not finite.
     */
    fun magnification(shortSide: Float): Float =
        if (shortSide <= 1f || !amountPx.isFinite()) 0f
        else (amountPx / shortSide).coerceIn(0f, 0.3f)

    /** Edge band width: 55% of [heightPx], kept at most 35% of [shortSide] and at least 1px. */
    fun band(shortSide: Float): Float = (heightPx * 0.55f).coerceAtMost(shortSide * 0.35f).coerceAtLeast(1f)
}
