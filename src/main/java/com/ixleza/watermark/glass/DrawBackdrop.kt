/*
 * Modifier.drawBackdrop turns an element into a glass surface over a Backdrop. Per draw, from the
 * back: a drop shadow outside the shape, the backdrop clipped to the shape, the tint, the
 * caller's surface block, an inner shadow and a stroked highlight edge, then the element's own
 * content. On the high tier (RenderEffect available and GlassQuality not LOW) the effects block
 * builds a RenderEffect chain that is applied to a GraphicsLayer holding the backdrop; on the low
 * tier the effects only leave a SoftwareLens, which goes to the backdrop. Shadow, inner shadow and
 * highlight live in their own layers, recorded again only when size, shape or their parameters
 * change; their alpha is a layer property, so animating it reuses the recording.
 */
package com.ixleza.watermark.glass

import android.graphics.BlurMaskFilter
import android.graphics.RenderEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.draw
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toIntSize
import com.ixleza.watermark.glass.highlight.Highlight
import com.ixleza.watermark.glass.shadow.InnerShadow
import com.ixleza.watermark.glass.shadow.Shadow

/**
 * Receiver of a drawBackdrop effects block: the element's density, plus what the effects in
 * glass.effects read (size, outline, tier) and build (the RenderEffect chain or software lens).
 */
class BackdropEffectScope internal constructor(
    density: Density,
    internal val size: Size,
    internal val shape: Shape,
    internal val outline: Outline,
    internal val highTier: Boolean,
    internal val shaders: RuntimeShaderCache,
) : Density by density {
    internal var renderEffect: RenderEffect? = null
    internal var lens: SoftwareLens? = null

    /** Appends [effect] to the chain; it applies to the output of the effects before it. */
    internal fun append(effect: RenderEffect) {
        renderEffect = renderEffect?.let { RenderEffect.createChainEffect(effect, it) } ?: effect
    }
}

/**
 * Draws this element as glass over [backdrop] clipped to [shape]. [layerBlock] transforms the
 * element (its backdrop stays in place); [onDrawSurface] draws over the tinted backdrop.
 */
fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: () -> Highlight = { Highlight.Default },
    shadow: () -> Shadow = { Shadow.Default },
    innerShadow: (() -> InnerShadow)? = null,
    tint: (() -> Color)? = null,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    onDrawSurface: (DrawScope.() -> Unit)? = null,
): Modifier = (if (layerBlock != null) graphicsLayer(layerBlock) else this) then
    DrawBackdropElement(backdrop, shape, effects, highlight, shadow, innerShadow, tint, layerBlock, onDrawSurface)

private data class DrawBackdropElement(
    val backdrop: Backdrop,
    val shape: () -> Shape,
    val effects: BackdropEffectScope.() -> Unit,
    val highlight: () -> Highlight,
    val shadow: () -> Shadow,
    val innerShadow: (() -> InnerShadow)?,
    val tint: (() -> Color)?,
    val layerBlock: (GraphicsLayerScope.() -> Unit)?,
    val onDrawSurface: (DrawScope.() -> Unit)?,
) : ModifierNodeElement<DrawBackdropNode>() {
    override fun create() = DrawBackdropNode(this)
    override fun update(node: DrawBackdropNode) {
        node.spec = this
        node.invalidateDraw()
    }
}

private const val BACKDROP = 0
private const val SHADOW = 1
private const val INNER_SHADOW = 2
private const val HIGHLIGHT = 3

private class DrawBackdropNode(var spec: DrawBackdropElement) :
    Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    private var coordinates: LayoutCoordinates? = null
    private val shaders = RuntimeShaderCacheImpl()
    private val layers = arrayOfNulls<GraphicsLayer>(4)
    private val keys = arrayOfNulls<Any>(4)

    private fun layer(i: Int) = layers[i] ?: requireGraphicsContext().createGraphicsLayer().also { layers[i] = it }

    /** Draws layer [i] at [alpha], recording it again with [block] only when [key] changed. */
    private fun DrawScope.cached(
        i: Int, key: Any, alpha: Float, onRecord: () -> Unit, onSkip: () -> Unit, block: DrawScope.() -> Unit,
    ) {
        val layer = layer(i)
        if (key != keys[i]) {
            recordLayer(layer, block)
            keys[i] = key
            onRecord()
        } else {
            onSkip()
        }
        layer.alpha = alpha
        drawLayer(layer)
    }

    override fun ContentDrawScope.draw() {
        val s = spec
        val shape = s.shape()
        val outline = shape.createOutline(size, layoutDirection, this)
        val path = Path().apply { addOutline(outline) }
        val geometry = listOf(size, shape, density, layoutDirection)

        val shadow = s.shadow()
        cached(SHADOW, geometry + shadow, 1f, GlassPerf::onShadowRecord, GlassPerf::onShadowSkip) {
            clipPath(path, ClipOp.Difference) {
                translate(shadow.offset.x.toPx(), shadow.offset.y.toPx()) {
                    drawBlurredPath(path, shadow.color, shadow.radius.toPx())
                }
            }
        }

        val scope = BackdropEffectScope(this, size, shape, outline, isRenderEffectSupported() && !GlassQuality.isLow, shaders)
        scope.(s.effects)()
        val drawScene: DrawScope.() -> Unit = {
            with(s.backdrop) { drawBackdrop(this@draw, coordinates, s.layerBlock, scope.lens) }
        }
        clipPath(path) {
            if (scope.highTier) {
                val layer = layer(BACKDROP)
                layer.renderEffect = scope.renderEffect?.asComposeRenderEffect()
                recordLayer(layer, drawScene)
                drawLayer(layer)
            } else {
                drawScene()
            }
            GlassPerf.onBackdropRecord()
            s.tint?.let { drawRect(it()) }
            s.onDrawSurface?.invoke(this)
            s.innerShadow?.invoke()?.let { inner ->
                cached(INNER_SHADOW, geometry + inner.copy(alpha = 1f), inner.alpha,
                    GlassPerf::onInnerShadowRecord, GlassPerf::onInnerShadowSkip) {
                    translate(inner.offset.x.toPx(), inner.offset.y.toPx()) {
                        drawBlurredPath(path, inner.color, inner.radius.toPx() / 2f, stroke = inner.radius.toPx())
                    }
                }
            }
            val highlight = s.highlight()
            cached(HIGHLIGHT, geometry + highlight.copy(alpha = 1f), highlight.alpha,
                GlassPerf::onHighlightRecord, GlassPerf::onHighlightSkip) {
                // The clip hides the outer half of the stroke, so it is twice the visible width.
                drawPath(path, edgeBrush(size), style = Stroke(highlight.width.toPx() * 2f))
            }
        }
        drawContent()
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
        invalidateDraw()
    }

    override fun onDetach() {
        layers.forEachIndexed { i, layer ->
            layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
            layers[i] = null
            keys[i] = null
        }
        shaders.clear()
        coordinates = null
    }
}

/**
 * Records [block], drawn by this scope, into [layer]. DrawScope.record hands the scope itself to
 * the layer as its Density, and any density read inside the block then recurses without end, so a
 * plain copy of the density goes in its place.
 */
internal fun DrawScope.recordLayer(layer: GraphicsLayer, block: DrawScope.() -> Unit) {
    val d = Density(density, fontScale)
    layer.record(d, layoutDirection, size.toIntSize()) {
        this@recordLayer.draw(d, layoutDirection, drawContext.canvas, drawContext.size, drawContext.graphicsLayer, block)
    }
}

/** Bright towards the top-left and bottom-right corners, faint in between, like a lit rim. */
private fun edgeBrush(size: Size) = Brush.linearGradient(
    listOf(Color.White.copy(alpha = 0.9f), Color.White.copy(alpha = 0.15f), Color.White.copy(alpha = 0.55f)),
    start = Offset.Zero,
    end = Offset(size.width, size.height),
)

/** Fills (or strokes, when [stroke] > 0) [path] in [color], softened by a blur of [blur] px. */
private fun DrawScope.drawBlurredPath(path: Path, color: Color, blur: Float, stroke: Float = 0f) =
    drawIntoCanvas {
        it.drawPath(path, Paint().apply {
            this.color = color
            if (stroke > 0f) {
                style = PaintingStyle.Stroke
                strokeWidth = stroke
            }
            if (blur > 0f) asFrameworkPaint().maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        })
    }
