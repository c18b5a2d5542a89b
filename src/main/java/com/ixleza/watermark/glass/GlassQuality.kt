/*
 * Holds one process-wide quality tier, read via isLow; snapshot state, so draws that read it are
 * redrawn when it changes.
 */
package com.ixleza.watermark.glass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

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
    var tier by mutableIntStateOf(HIGH)

    /** True when the tier is LOW. */
    val isLow: Boolean get() = tier == LOW
}
