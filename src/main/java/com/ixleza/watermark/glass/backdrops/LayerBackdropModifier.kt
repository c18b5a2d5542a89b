/*
 * Feeds LayerBackdrops: the software-blur switch they read, rememberLayerBackdrop, the
 * layerBackdrop modifier that draws its content through the backdrop's layer and publishes where
 * that layer sits, and rememberBackdrop, which wraps a backdrop's drawing in a caller block.
 * layerBackdrop re-records the layer on every draw, except for static content whose revision and
 * size are unchanged, where the last recording is reused.
 */
package com.ixleza.watermark.glass.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Density
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.GlassPerf
import com.ixleza.watermark.glass.SoftwareLens
import com.ixleza.watermark.glass.recordLayer

/**
 * When true, LayerBackdrops draw their blurred softwareImage instead of the live layer. Snapshot
 * state, so draws and PrepareSoftwareGlassBackdrop follow it; set from Params.softwareBlur.
 */
var softwareBlurEnabled by mutableStateOf(false)

/** A [LayerBackdrop] on a remembered layer that records its content unchanged. */
@Composable
fun rememberLayerBackdrop(): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { LayerBackdrop(layer) { drawContent() } }
}

/** Draws this element's content through [backdrop]'s layer, so glass elsewhere can sample it. */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this then LayerBackdropElement(backdrop)

private data class LayerBackdropElement(val backdrop: LayerBackdrop) : ModifierNodeElement<LayerBackdropNode>() {
    override fun create() = LayerBackdropNode(backdrop)
    override fun update(node: LayerBackdropNode) = node.swap(backdrop)
}

private class LayerBackdropNode(var backdrop: LayerBackdrop) :
    Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    private var coordinates: LayoutCoordinates? = null
    private var recorded: Any? = null

    fun swap(new: LayerBackdrop) {
        backdrop.layerCoordinates = null
        new.layerCoordinates = coordinates
        backdrop = new
        recorded = null
        invalidateDraw()
    }

    override fun ContentDrawScope.draw() {
        val b = backdrop
        // Reading contentRevision here makes a bump redraw this node.
        val key = b.contentRevision to size
        if (b.contentStatic && key == recorded) {
            GlassPerf.onSceneSkip()
        } else {
            recordLayer(b.graphicsLayer) { b.onDraw(this@draw) }
            recorded = key
            GlassPerf.onSceneRecord()
        }
        drawLayer(b.graphicsLayer)
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
        backdrop.layerCoordinates = coordinates
    }

    override fun onDetach() {
        coordinates = null
        recorded = null
        backdrop.layerCoordinates = null
    }
}

/** A backdrop that draws [backdrop] through [onDraw], which calls its argument to draw it. */
@Composable
fun rememberBackdrop(
    backdrop: Backdrop,
    onDraw: DrawScope.(drawBackdrop: DrawScope.() -> Unit) -> Unit,
): Backdrop {
    val currentOnDraw by rememberUpdatedState(onDraw)
    return remember(backdrop) {
        object : Backdrop {
            override val isCoordinatesDependent: Boolean get() = backdrop.isCoordinatesDependent

            override fun DrawScope.drawBackdrop(
                density: Density,
                coordinates: LayoutCoordinates?,
                layerBlock: (GraphicsLayerScope.() -> Unit)?,
                lens: SoftwareLens?,
            ) = currentOnDraw { with(backdrop) { drawBackdrop(density, coordinates, layerBlock, lens) } }
        }
    }
}
