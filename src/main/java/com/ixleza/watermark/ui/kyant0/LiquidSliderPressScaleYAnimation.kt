/*
 * Suspends until the vertical scale spring settles at 1.25, or until another animation takes over.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 按下时的动画协程体：纵向缩放动画到 1.25。
 */
internal suspend fun LiquidSliderPressScaleYAnimation(scaleYAnim: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.7 bounces less than the 0.6 used for width, so the two axes settle out
    // of step.
    scaleYAnim.animateTo(1.25f, spring(0.7f, 250f, 0.001f))
}
