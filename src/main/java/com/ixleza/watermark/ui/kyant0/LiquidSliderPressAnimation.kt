/*
 * Suspends until the press progress spring settles at 1, or until it is cancelled.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * 按下时的动画协程体：按下进度动画到 1。
 */
internal suspend fun LiquidSliderPressAnimation(pressAnim: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 1 with stiffness 1000 gives a fast rise with no overshoot past 1.
    pressAnim.animateTo(1f, spring(Spring.DampingRatioNoBouncy, 1000f, 0.001f))
}
