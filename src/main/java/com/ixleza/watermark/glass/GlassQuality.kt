/*
 * Holds one process-wide quality tier, read via isLow; volatile, so changes are seen across
 * threads.
 */
package com.ixleza.watermark.glass

/**
 * Process-wide render-quality tier.
 *
 *  · HIGH — GPU path.
 *  · LOW  — software approximation.
 */
internal object GlassQuality {
    const val HIGH = 0
    const val LOW = 1

    /** Defaults to HIGH. */
    @Volatile var tier: Int = HIGH

    /** True when the tier is LOW. */
    val isLow: Boolean get() = tier == LOW
}
