/*
 * The contract every backdrop implements: something drawBackdrop can paint behind a glass element.
 */
package com.ixleza.watermark.glass

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density

/** Content that a glass element samples and draws behind itself. */
interface Backdrop {
    /** True when what is drawn depends on where the caller sits, so coordinates must be passed. */
    val isCoordinatesDependent: Boolean

    /**
     * Draws the backdrop into this scope. [coordinates] are the caller's, [layerBlock] the
     * caller's layer transform (to be undone) and [lens] the low-tier software lens, if any.
     */
    fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        lens: SoftwareLens?,
    )
}
