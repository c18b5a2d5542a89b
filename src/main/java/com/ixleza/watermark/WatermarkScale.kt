/*
 * Two stateless functions turn the scale slider percentage into a geometry factor, and that factor
 * into a small opacity adjustment.
 */
package com.ixleza.watermark

import kotlin.math.ln

/**
 * Watermark scale curve.
 *
 * [factor] maps the user-facing scale percentage to the multiplicative factor
 * applied to watermark geometry; [opacityMultiplier] maps that factor to a mild
 * opacity multiplier. Both are deterministic and depend only on their input.
 */
object WatermarkScale {
    /**
     * User-facing scale slider range (percentage).
     */
    const val MIN_PERCENT = 35

    const val MAX_PERCENT = 350

    /**
     * Non-linear mapping from a user-facing scale percentage to the
     * multiplicative scale factor applied to watermark geometry.
     *
     * The percentage is clamped to [MIN_PERCENT]..[MAX_PERCENT], raised to the
     * power 1.1 as a fraction of 100, and the result is capped to `0.3..4.0`.
     */
    fun factor(percent: Int): Float {
        // Example: 200 gives 2.0, and 2.0^1.1 is about 2.14. An input of 100 gives exactly 1.0.
        val clamped = percent.coerceIn(MIN_PERCENT, MAX_PERCENT) / 100.0f
        // Clamped inputs give about 0.315 at 35% and 3.97 at 350%, so the 0.30..4.0 cap never
        // changes a clamped result.
        return Math.pow(clamped.toDouble(), 1.1f.toDouble()).toFloat().coerceIn(0.30f, 4.0f)
    }

    /**
     * Maps a watermark scale to a mild, deterministic opacity multiplier.
     *
     * - `scale = 1` returns exactly 1 (no change).
     * - `scale < 1` (mark shrunk) raises the multiplier by up to `+0.15`.
     * - `scale > 1` (mark scaled up) lowers it by up to `-0.04`.
     */
    fun opacityMultiplier(scale: Float): Float {
        // NaN fails both tests below and returns 1.
        var m = 1.0f
        if (scale < 1.0f) {
            // Example: 0.5 gives 1.11. The cap applies from a scale of about 0.32 downward.
            m = 1.0f + ((1.0f - scale) * 0.22f).coerceAtMost(0.15f)
        } else if (scale > 1.0f) {
            // Example: 2.0 gives about 0.986. The 0.04 cap needs a scale of at least e², about
            // 7.4, beyond what factor returns.
            m = 1.0f - (ln(scale) * 0.02f).coerceAtMost(0.04f)
        }
        return m
    }
}
