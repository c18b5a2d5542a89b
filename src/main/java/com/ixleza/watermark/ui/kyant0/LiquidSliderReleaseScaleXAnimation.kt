/*
 * Suspends until the horizontal scale springs back to 1, or until a new press cancels it.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 松开时的动画协程体：横向缩放动画回 1。
 */
internal suspend fun LiquidSliderReleaseScaleXAnimation(scaleXAnim: Animatable<Float, AnimationVector1D>) {
    // Uses the same 0.6-damped spring as the press, so the width may undershoot 1 briefly.
    scaleXAnim.animateTo(1f, spring(0.6f, 250f, 0.001f))
}
