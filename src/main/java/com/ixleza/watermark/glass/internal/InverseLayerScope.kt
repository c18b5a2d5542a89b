/*
 * Runs a caller's graphicsLayer block on itself to learn its scale and rotation, then applies the
 * inverse of that linear transform, so a backdrop drawn inside the layer stays where it is on
 * screen. The translation part needs no inverse: the caller's coordinates already include it.
 */
package com.ixleza.watermark.glass.internal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.unit.Density

/** Reusable scope for undoing a layer block; [reset] before each use. */
internal class InverseLayerScope : GraphicsLayerScope {
    private var layerDensity: Density = Density(1f)
    override val density: Float get() = layerDensity.density
    override val fontScale: Float get() = layerDensity.fontScale
    override var scaleX = 1f
    override var scaleY = 1f
    override var rotationZ = 0f
    override var alpha = 1f
    override var translationX = 0f
    override var translationY = 0f
    override var shadowElevation = 0f
    override var rotationX = 0f
    override var rotationY = 0f
    override var cameraDistance = 8f
    override var transformOrigin = TransformOrigin.Center
    override var shape: Shape = RectangleShape
    override var clip = false

    /** Only the values that [inverseTransform] reads need resetting. */
    fun reset() {
        scaleX = 1f
        scaleY = 1f
        rotationZ = 0f
    }

    fun inverseTransform(transform: DrawTransform, density: Density, layerBlock: GraphicsLayerScope.() -> Unit) {
        layerDensity = density
        layerBlock()
        // The layer maps p to R(S(p)). The canvas applies its last call to points first, so
        // scale then rotate gives S⁻¹(R⁻¹(q)), the inverse.
        transform.scale(1f / scaleX, 1f / scaleY, Offset.Zero)
        transform.rotate(-rotationZ, Offset.Zero)
    }
}
