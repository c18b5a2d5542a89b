/*
 * Suspends until the horizontal scale spring settles at 1.25. A later animateTo on the same
 * Animatable cancels it.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 按下时的动画协程体：横向缩放动画到 1.25。
 */
internal suspend fun LiquidSliderPressScaleXAnimation(scaleXAnim: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.6 lets the width briefly overshoot 1.25 before settling.
    scaleXAnim.animateTo(1.25f, spring(0.6f, 250f, 0.001f))
}
