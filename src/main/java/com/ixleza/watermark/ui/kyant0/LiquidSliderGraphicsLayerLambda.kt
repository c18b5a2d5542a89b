/*
 * Copies the current values of two scale animations onto a graphics layer each time the block
 * runs, so the layer follows both springs.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * drawBackdrop 的图层块：按动画值设置横向与纵向缩放。
 */
internal class LiquidSliderGraphicsLayerLambda(
    private val scaleXAnim: Animatable<Float, AnimationVector1D>,
    private val scaleYAnim: Animatable<Float, AnimationVector1D>,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Values are read on every call, not captured once. At rest they are 1, unscaled, and they
     * spring toward 1.25 while pressed.
     */
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = scaleXAnim.value
        layer.scaleY = scaleYAnim.value
    }
}
