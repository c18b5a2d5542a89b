/*
 * Suspends until the vertical scale springs back to 1, or until a new press cancels it.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 松开时的动画协程体：纵向缩放动画回 1。
 */
internal suspend fun LiquidSliderReleaseScaleYAnimation(scaleYAnim: Animatable<Float, AnimationVector1D>) {
    // Uses the same 0.7 damping as the vertical press spring, so height and width still settle at
    // different moments.
    scaleYAnim.animateTo(1f, spring(0.7f, 250f, 0.001f))
}
