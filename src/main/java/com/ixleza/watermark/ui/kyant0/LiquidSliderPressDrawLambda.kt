/*
 * Fills the backdrop with a white overlay whose alpha follows the press progress animation, read
 * fresh on each draw call.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.util.lerp

/**
 * drawBackdrop 的绘制块：按下进度越大，白色覆盖层越透明。
 */
internal class LiquidSliderPressDrawLambda(
    private val pressAnim: Animatable<Float, AnimationVector1D>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val p = pressAnim.value
        // lerp gives 0.88 at p = 0 and 0.1 at p = 1. For example, p = 0.5 gives 0.88 + (0.1 −
        // 0.88) × 0.5 = 0.49.
        scope.drawRect(
            color = Color.White.copy(alpha = lerp(0.88f, 0.1f, p)),
        )
    }
}
