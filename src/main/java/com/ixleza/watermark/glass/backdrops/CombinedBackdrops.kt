/*
 * Draws several backdrops into one draw scope, one after another, so they act as a single
 * Backdrop; each nested backdrop receives the same density, coordinates, layer block and lens.
 */
package com.ixleza.watermark.glass.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.SoftwareLens

/**
 * A composite backdrop that delegates drawing to multiple backdrops in order.
 *
 * The [isCoordinatesDependent] property is true if any of the nested backdrops are
 * coordinate-dependent.
 *
 * @param backdrops The list of backdrops to be drawn sequentially.
 */
private class CombinedBackdrops(vararg val backdrops: Backdrop) : Backdrop {
    /**
     * Evaluated once at construction from the fixed vararg array, so it is true as soon as any one
     * nested backdrop reports coordinate dependence.
     */
    override val isCoordinatesDependent: Boolean = backdrops.any { it.isCoordinatesDependent }

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        lens: SoftwareLens?,
    ) {
        // Array order is draw order, so later backdrops paint over earlier ones.
        for (backdrop in backdrops) {
            with(backdrop) {
                drawBackdrop(
                    density = density,
                    coordinates = coordinates,
                    layerBlock = layerBlock,
                    lens = lens,
                )
            }
        }
    }
}

/** A remembered backdrop that draws [backdrops] in order. */
@Composable
fun rememberCombinedBackdrop(vararg backdrops: Backdrop): Backdrop = remember(*backdrops) { CombinedBackdrops(*backdrops) }
