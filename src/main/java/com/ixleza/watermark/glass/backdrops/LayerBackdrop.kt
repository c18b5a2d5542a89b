/*
 * Redraws content recorded in a GraphicsLayer, or a software bitmap in its place, inside another
 * element's draw scope, shifted so the part of the layer under that element lines up with it.
 * drawBackdrop needs both the caller's coordinates and layerCoordinates, attached, or it draws
 * nothing. Without a SoftwareLens it only aligns and draws the scene; with one it clips to the
 * lens shape, zooms the aligned scene about the centre and strokes a gradient band along the
 * outline. The lens path, band brush and inverse layer scope live in fields and are reused across
 * frames while their inputs stay the same.
 */
package com.ixleza.watermark.glass.backdrops

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.SoftwareLens
import com.ixleza.watermark.glass.hasFiniteArea
import com.ixleza.watermark.glass.internal.InverseLayerScope

/**
 * A [Backdrop] that samples content from a [GraphicsLayer].
 *
 * @param graphicsLayer The layer to sample content from.
 * @param onDraw The draw block for the layer content.
 */
class LayerBackdrop(
    val graphicsLayer: GraphicsLayer,
    internal val onDraw: ContentDrawScope.() -> Unit,
) : Backdrop {

    /**
     * Whether the sampled content is treated as static.
     */
    var contentStatic: Boolean = false

    /**
     * Bumped whenever [invalidateStaticContent] is called.
     */
    var contentRevision by mutableStateOf(0)
        /**
         * The private setter means only invalidateStaticContent changes it; as snapshot state,
         * observers that read it are invalidated on each bump.
         */
        private set

    /**
     * Signals that static content changed by bumping [contentRevision].
     */
    fun invalidateStaticContent() {
        // Only the change matters, not the value itself.
        contentRevision++
    }

    /**
     * Snapshot state, so draws that read it are invalidated when it is assigned; while null,
     * drawBackdrop returns without drawing.
     */
    internal var layerCoordinates: LayoutCoordinates? by mutableStateOf(null)

    /**
     * Cached inverse layer scope, reused across frames to reduce GC pressure.
     */
    private var inverseLayerScope: InverseLayerScope? = null

    // ── Pooled scenic-lens path cache ────────────────────────────────────────────
    // Invalidated whenever size / density / layout direction / shape change.
    private var cachedPath: Path? = null
    /**
     * Starts at a sentinel; on first use cachedPath is also null, so a path is always built then.
     */
    private var cachedKey: Long = Long.MIN_VALUE // encodes size+density+layoutDirection+shape combo

    // ── Pooled scenic-lens stroke brush ──────────────────────────────────────────
    private var cachedBandBrush: Brush? = null
    /**
     * Keyed by size alone, because the gradient depends only on width and height.
     */
    private var cachedBandSize: Long = Long.MIN_VALUE

    /**
     * Software bitmap drawn in place of [graphicsLayer] when software blur is enabled.
     */
    var softwareImage: ImageBitmap? by mutableStateOf(null)

    /**
     * Always true: what is sampled depends on where the caller sits relative to the layer.
     */
    override val isCoordinatesDependent: Boolean
        get() = true

    // ── Pooled helpers ───────────────────────────────────────────────────────────

    private fun obtainLensPath(
        size: Size,
        density: Density,
        layoutDirection: LayoutDirection,
        shape: Shape,
    ): Path {
        // A matching key returns the very same Path object, so callers must not modify it.
        val key = lensKey(size, density, layoutDirection, shape)
        if (key == cachedKey) {
            val cached = cachedPath
            if (cached != null) {
                return cached
            }
        }
        // Cache invalid: rebuild in place to avoid allocating a new Path
        // whenever lens dimensions change.
        val outline = shape.createOutline(size, layoutDirection, density)
        val path = cachedPath ?: Path().also { cachedPath = it }
        // Reset clears the previous outline; without it, outlines from earlier sizes or shapes
        // would pile up in the reused path.
        path.reset()
        path.addOutline(outline)
        cachedKey = key
        return path
    }

    /**
     * Mixes the raw float bits and the shape's hashCode with a factor of 31, so equal inputs
     * always give equal keys.
     */
    private fun lensKey(
        size: Size,
        density: Density,
        layoutDirection: LayoutDirection,
        shape: Shape,
    ): Long = (((size.width.toRawBits().toLong() * 31 +
        size.height.toRawBits()) * 31 +
        density.density.toRawBits()) * 31 +
        layoutDirection.ordinal) * 31 +
        shape.hashCode()

    private fun obtainBandBrush(size: Size): Brush {
        val key = size.width.toRawBits().toLong() * 31 + size.height.toRawBits()
        if (key == cachedBandSize) {
            val cached = cachedBandBrush
            if (cached != null) {
                return cached
            }
        }
        // For a 200×100 size the gradient runs from (30, 0) to (170, 100), fading from 16% to 3%
        // white.
        val brush =
            Brush.linearGradient(
                colors =
                    listOf(
                        Color.White.copy(alpha = 0.16f),
                        Color.White.copy(alpha = 0.03f),
                    ),
                start = Offset(size.width * 0.15f, 0f),
                end = Offset(size.width * 0.85f, size.height),
            )
        cachedBandBrush = brush
        cachedBandSize = key
        return brush
    }

    // ── Main draw entrypoint ─────────────────────────────────────────────────────

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?,
        lens: SoftwareLens?,
    ) {
        // Skip drawing when the draw scope itself has no finite area.
        if (!size.hasFiniteArea()) {
            return
        }

        // Both coordinates are needed to work out the offset between caller and layer.
        val localCoordinates = coordinates ?: return
        val layerCoords = layerCoordinates ?: return
        if (!localCoordinates.isAttached || !layerCoords.isAttached) return

        // Draws the software image when software blur is enabled, otherwise the recorded layer.
        val drawScene: (DrawScope) -> Unit = { scope ->
            val bitmap = softwareImage.takeIf { softwareBlurEnabled }
            if (bitmap != null) {
                // dstSize stretches the bitmap to the layer's size, whatever its pixel dimensions,
                // so it lines up as the layer would.
                scope.drawImage(bitmap, dstSize = layerCoords.size)
            } else {
                scope.drawLayer(graphicsLayer)
            }
        }

        // Saves the canvas and restores it, and the draw size, in finally, so a throw while
        // drawing never leaves the caller's canvas transformed.
        val sceneTransform: (DrawScope) -> Unit = { scope ->
            val drawContext = scope.drawContext
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.apply {
                    if (layerBlock != null) {
                        // The inverse of layerBlock is applied before the offset translate, so the
                        // sampled scene is undone from that layer transform first.
                        obtainInverseLayerScope().inverseTransform(this, density, layerBlock)
                    }
                    // Position of the draw coordinates within the layer's local space. If
                    // localPositionOf throws, fall back to the difference of window positions.
                    val offset =
                        try {
                            // Gives the caller's origin in the layer's space, e.g. (40, 60) for an
                            // element 40 px right and 60 px below the layer's origin.
                            layerCoords.localPositionOf(localCoordinates)
                        } catch (e: Exception) {
                            localCoordinates.positionInWindow() - layerCoords.positionInWindow()
                        }
                    // With offset (40, 60) this is translate(-40, -60), so the layer's pixel at
                    // (40, 60) lands at this scope's origin.
                    translate(-offset.x, -offset.y)
                    drawScene(scope)
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }

        // Without a lens the scene is drawn aligned, with no clip, zoom or band.
        if (lens == null) {
            sceneTransform(this)
            return
        }
        // Lens amounts are sized from the shorter side, e.g. 120 for a 300×120 scope.
        val shortSide = minOf(size.width, size.height)
        val magnification = lens.magnification(shortSide)

        // ── Scenic lens path: magnification + band ───────────────────────────────
        val lensPath =
            obtainLensPath(size, density, layoutDirection, lens.shape)

        // The clip confines both the zoomed scene and the band to the lens shape.
        clipPath(lensPath) {
            // Magnification: simulate a magnifying-glass optical zoom by rendering the scene
            // content through a scale transform from the lens geometry centre.
            val drawContext = this.drawContext
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.apply {
                    // Values at or below 0.0005, including negatives, leave the scene unscaled;
                    // 0.1 scales by 1.1 about the centre, so the centre stays put and the edges
                    // push outward.
                    if (magnification > 0.0005f) {
                        scale(
                            scaleX = 1f + magnification,
                            scaleY = 1f + magnification,
                            pivot = center,
                        )
                    }
                }
                // Runs inside the scale, so the zoom applies to the already aligned scene.
                sceneTransform(this)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }

            // Refraction-band accent stroked along the lens outline.
            val band = lens.band(shortSide)
            // A stroke is centred on the path, so the clip hides its outer half and roughly band /
            // 2 pixels stay visible; widths of 0.5 or less are skipped.
            if (band > 0.5f) {
                val bandStroke =
                    Stroke(width = band)
                drawPath(
                    path = lensPath,
                    brush = obtainBandBrush(size),
                    style = bandStroke,
                )
            }
        }
    }

    /**
     * Returns the cached [InverseLayerScope] after resetting it, creating one if necessary.
     *
     * @return A reset [InverseLayerScope] ready for use.
     */
    internal fun obtainInverseLayerScope(): InverseLayerScope {
        val currentScope = inverseLayerScope
        return if (currentScope != null) {
            // Reset before each use, so state from a previous frame's layerBlock does not carry
            // into the next inversion.
            currentScope.reset()
            currentScope
        } else {
            val newScope = InverseLayerScope()
            inverseLayerScope = newScope
            newScope
        }
    }
}
