/*
 * Suspends until the press progress spring is back at 0, where the overlay alpha is 0.88.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * 松开时的动画协程体：按下进度动画回 0。
 */
internal suspend fun LiquidSliderReleasePressAnimation(pressAnim: Animatable<Float, AnimationVector1D>) {
    // Uses the same critically damped spring as the press, so progress does not dip below 0.
    pressAnim.animateTo(0f, spring(Spring.DampingRatioNoBouncy, 1000f, 0.001f))
}
