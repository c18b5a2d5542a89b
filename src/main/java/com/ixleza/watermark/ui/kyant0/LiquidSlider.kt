/*
 * Draws a horizontal slider that maps a value in valueRange to a filled track and a thumb, and
 * renders the thumb as a glass surface that samples both the outer backdrop and the track. One
 * pointer handler turns each press or drag position into a value. It uses the same padding and
 * width math that the layout uses to place the thumb, so the touch point and the thumb center line
 * up. The value is held in localValue for instant redraw and is reported through onValueChange,
 * with onDragStart and onDragEnd around each gesture. Press and release start springs on three
 * shared Animatables that drive the blur, highlight, inner shadow, squash and backdrop zoom.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ixleza.watermark.darkModeState
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.backdrops.layerBackdrop
import com.ixleza.watermark.glass.backdrops.rememberBackdrop
import com.ixleza.watermark.glass.backdrops.rememberCombinedBackdrop
import com.ixleza.watermark.glass.backdrops.rememberLayerBackdrop
import com.ixleza.watermark.glass.drawBackdrop
import com.ixleza.watermark.glass.effects.blur
import com.ixleza.watermark.glass.highlight.Highlight
import com.ixleza.watermark.glass.shadow.InnerShadow
import com.ixleza.watermark.glass.shadow.Shadow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 拟物液态玻璃滑块
 */
@Composable
fun LiquidSlider(
    value: () -> Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    visibilityThreshold: Float,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
) {
    val isLightTheme = !darkModeState
    val accentColor = if (isLightTheme) Color(0xFF0088FF) else Color(0xFF0091FF)
    val trackColor = if (isLightTheme) Color(0xFF787878).copy(alpha = 0.2f) else Color(0xFF787880).copy(alpha = 0.36f)

    // Records the track layer so the thumb's combined backdrop can sample and magnify it.
    val trackBackdrop = rememberLayerBackdrop()

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val isRtl = layoutDirection == LayoutDirection.Rtl

    val thumbWidthPx = with(density) { 40.dp.toPx() }
    // The padding is half the thumb width, so the thumb center can reach either track end while
    // the thumb stays inside the box.
    val thumbDragPadding = with(density) { 20.dp.toPx() }

    val scope = rememberCoroutineScope()
    // pointerInput restarts only for a new range or direction, so these updated-state reads let
    // the running gesture loop see the latest value and callback lambdas.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)

    var localValue by remember { mutableFloatStateOf(value()) }
    // Seeds and re-syncs the local copy whenever the caller's value changes, while drags write
    // localValue directly for immediate redraw.
    LaunchedEffect(value()) { localValue = value() }

    val pressProgress = remember { Animatable(0f) }
    val scaleXAnim = remember { Animatable(1f) }
    val scaleYAnim = remember { Animatable(1f) }

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(40.dp)
            .pointerInput(valueRange, isRtl) {
                // 拖拽/点击手势：按下位置直接映射为数值
                awaitPointerEventScope {
                    val rangeSpan = valueRange.endInclusive - valueRange.start

                    fun calcValue(x: Float): Float {
                        // Computed from the width at each touch; coerceAtLeast(1f) keeps the
                        // division from dividing by zero on very narrow layouts.
                        val effectiveWidth = (size.width - thumbDragPadding * 2f).coerceAtLeast(1f)
                        // In RTL, x is mirrored so the start of the range sits at the right edge.
                        val position = if (isRtl) size.width - x else x
                        // Example: width 300px and padding 60px give an effective width of 180. A
                        // touch at x=150 gives (150-60)/180 = 0.5, and a touch at x=30 clamps to
                        // 0.
                        val fraction = ((position - thumbDragPadding) / effectiveWidth).coerceIn(0f, 1f)
                        return valueRange.start + fraction * rangeSpan
                    }

                    while (true) {
                        // requireUnconsumed = false lets a press still start a drag when a child
                        // has already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        currentOnDragStart()
                        liquidSliderPress(scope, pressProgress, scaleXAnim, scaleYAnim)
                        localValue = calcValue(down.position.x)
                        currentOnValueChange(localValue)

                        while (true) {
                            val moveEvent = awaitPointerEvent()
                            // Ends the gesture if the tracked pointer no longer appears in the
                            // event.
                            val change = moveEvent.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.changedToUpIgnoreConsumed()) break
                            if (change.positionChanged()) {
                                localValue = calcValue(change.position.x)
                                currentOnValueChange(localValue)
                                // Consuming the moves keeps enclosing scroll containers from also
                                // acting on this drag.
                                change.consume()
                            }
                        }

                        // Reports the caller-supplied value, not localValue, so the callback sees
                        // whatever the owner accepted.
                        currentOnDragEnd(currentValue())
                        liquidSliderRelease(scope, pressProgress, scaleXAnim, scaleYAnim)
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
        propagateMinConstraints = false
    ) {
        val padDp = with(density) { thumbDragPadding.toDp() }
        val totalWidth = constraints.maxWidth.toFloat()
        // 实际可用轨道宽度（减去拇指左右各超出容器的长度，避免拇指溢出两端）
        val effectiveWidth = (totalWidth - thumbDragPadding * 2f).coerceAtLeast(1f)
        val rangeSpan = valueRange.endInclusive - valueRange.start
        // Same mapping as calcValue in reverse, clamped so out-of-range values pin the thumb to an
        // end.
        val fraction = ((localValue - valueRange.start) / rangeSpan).coerceIn(0f, 1f)
        // 拇指水平偏移：中心对齐当前比例位置
        val thumbOffsetX = (thumbDragPadding + fraction * effectiveWidth - thumbWidthPx / 2f)
            .coerceIn(thumbDragPadding - thumbWidthPx / 2f, thumbDragPadding + effectiveWidth - thumbWidthPx / 2f)
        val thumbOffsetDp = with(density) { thumbOffsetX.toDp() }

        // 轨道
        Box(
            modifier = Modifier
                .padding(horizontal = padDp)
                .fillMaxWidth()
                .height(6.dp)
                .layerBackdrop(trackBackdrop)
                .clip(RoundedCornerShape(50))
                .background(trackColor),
            contentAlignment = Alignment.CenterStart
        ) {
            // The track is inset by the padding, so the fill fraction of its width matches the
            // thumb center position.
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(accentColor)
            )
        }

        // 拟物拇指
        Box(
            Modifier
                .offset(x = thumbOffsetDp, y = 0.dp)
                .drawBackdrop(
                    backdrop = rememberCombinedBackdrop(
                        backdrop,
                        rememberBackdrop(trackBackdrop) { drawBackdrop ->
                            val factor = 1f + 0.2f * pressProgress.value
                            // Magnifies the sampled track by up to 1.2x as pressProgress reaches
                            // 1, giving a lens effect while the thumb is held.
                            scale(factor) { drawBackdrop() }
                        }
                    ),
                    shape = { RoundedCornerShape(50) },
                    effects = {
                        blur(4.dp.toPx() * pressProgress.value)
                    },
                    highlight = { Highlight.Default.copy(alpha = pressProgress.value) },
                    shadow = { Shadow() },
                    innerShadow = { InnerShadow(alpha = pressProgress.value) },
                    layerBlock = {
                        scaleX = scaleXAnim.value
                        scaleY = scaleYAnim.value
                    },
                    onDrawSurface = { drawRect(Color.White.copy(alpha = 1f - pressProgress.value)) },
                )
                .size(width = 40.dp, height = 24.dp)
        )
    }
}

/** 按压动画 */
private fun liquidSliderPress(
    scope: CoroutineScope,
    pressProgress: Animatable<Float, AnimationVector1D>,
    scaleX: Animatable<Float, AnimationVector1D>,
    scaleY: Animatable<Float, AnimationVector1D>,
) {
    // The inner launches run in parallel. pressProgress uses damping 1 with no overshoot, while
    // the squash (wider, shorter thumb) uses damping 0.5 to wobble.
    scope.launch {
        launch { pressProgress.animateTo(1f, spring(Spring.DampingRatioNoBouncy, 300f)) }
        launch { scaleX.animateTo(1.4f, spring(Spring.DampingRatioMediumBouncy, 300f)) }
        launch { scaleY.animateTo(0.8f, spring(Spring.DampingRatioMediumBouncy, 300f)) }
    }
}

/** 松开动画 */
private fun liquidSliderRelease(
    scope: CoroutineScope,
    pressProgress: Animatable<Float, AnimationVector1D>,
    scaleX: Animatable<Float, AnimationVector1D>,
    scaleY: Animatable<Float, AnimationVector1D>,
) {
    // Calling animateTo on the same Animatables cancels any press springs still running, then
    // springs every value back to rest.
    scope.launch {
        launch { pressProgress.animateTo(0f, spring(Spring.DampingRatioNoBouncy, 300f)) }
        launch { scaleX.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, 300f)) }
        launch { scaleY.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, 300f)) }
    }
}
