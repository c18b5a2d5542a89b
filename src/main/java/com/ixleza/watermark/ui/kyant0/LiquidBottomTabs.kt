/*
 * Draws a rounded glass tab bar whose sliding indicator follows either the caller's selected index
 * or a horizontal drag. While a drag is active, a fractional tab position is tracked locally and
 * becomes the spring animation's target. On release, that position is rounded and reported through
 * onTabSelected. The indicator only settles on a new tab once selectedTabIndex returns that index;
 * otherwise it springs back to the current one. The indicator is a separate Box moved by
 * translationX and drawn beneath the Row that holds the caller's tabs.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ixleza.watermark.darkModeState
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.drawBackdrop
import com.ixleza.watermark.glass.effects.blur
import com.ixleza.watermark.glass.effects.vibrancy
import com.ixleza.watermark.glass.highlight.Highlight
import com.ixleza.watermark.glass.shadow.Shadow
import com.ixleza.watermark.ui.glassSurface
import kotlin.math.roundToInt

@Composable
fun LiquidBottomTabs(
    selectedTabIndex: () -> Int,
    onTabSelected: (index: Int) -> Unit,
    backdrop: Backdrop,
    tabsCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // With no tabs there is nothing to lay out, and the coerceIn and division calls below would
    // receive an empty range or a zero divisor.
    if (tabsCount <= 0) return

    // The index is clamped into 0..tabsCount-1. It is held as updated state so that the drag
    // handlers, which restart only when tabsCount or isLtr change, still read the latest value.
    val currentIndex by rememberUpdatedState(selectedTabIndex().coerceIn(0, tabsCount - 1))
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val isLightTheme = !darkModeState

    var isDragging by remember { mutableStateOf(false) }
    // The initial value matters only on the first composition, because onDragStart reseeds it from
    // currentIndex every time a drag begins.
    var dragFraction by remember { mutableFloatStateOf(currentIndex.toFloat()) }

    // The animation target switches between the live drag position and the selected index, so the
    // same spring animates both dragging and selection changes.
    val tabIndexState = animateFloatAsState(
        if (isDragging) dragFraction else currentIndex.toFloat(),
        spring(0.82f, 500f),
        label = "glassTab"
    )

    BoxWithConstraints(
        modifier
            .height(60.dp)
            .glassSurface(
                backdrop,
                shape = RoundedCornerShape(30.dp)
            )
            .padding(4.dp)
            .pointerInput(tabsCount, isLtr) {
                // Each drag moves the position by dragAmount divided by tabWidth. With tabWidth
                // 100 px, a 50 px drag adds 0.5 in LTR and subtracts 0.5 in RTL. Release then
                // rounds, so 1.6 selects tab 2, while a cancelled drag reports nothing.
                detectHorizontalDragGestures(
                    onDragStart = {
                        isDragging = true
                        dragFraction = currentIndex.toFloat()
                    },
                    onDragEnd = {
                        val targetIndex = dragFraction.roundToInt().coerceIn(0, tabsCount - 1)
                        isDragging = false
                        currentOnTabSelected(targetIndex)
                    },
                    onDragCancel = {
                        isDragging = false
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        // The drag is measured against the padded inner width as it is now,
                        // matching how the indicator is laid out below.
                        val tabWidth = size.width.toFloat() / tabsCount
                        dragFraction = (dragFraction + dragAmount / tabWidth * if (isLtr) 1f else -1f)
                            .coerceIn(0f, tabsCount - 1f)
                        change.consume()
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        val tabWidth = constraints.maxWidth.toFloat() / tabsCount

        Box(
            Modifier
                // Slide the indicator to the animated tab position, mirrored in RTL
                .graphicsLayer {
                    // In RTL the start alignment already puts index 0 in the rightmost slot, so
                    // the indicator moves left from there: index 1 maps to -1 * tabWidth.
                    translationX =
                        (if (isLtr) tabIndexState.value else -tabIndexState.value) * tabWidth
                }
                .fillMaxWidth(1f / tabsCount)
                .height(52.dp)
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { RoundedCornerShape(26.dp) },
                    effects = {
                        vibrancy()
                        blur((if (isDragging) 4.dp else 2.dp).toPx())
                    },
                    highlight = { Highlight.Default },
                    shadow = { Shadow.Default },
                    onDrawSurface = {
                        drawRect(if (isLightTheme) Color(0x18000000) else Color(0x18FFFFFF))
                    }
                )
        )

        // Every tab inside this Row reads the provided scale lambda, which here always returns 1f.
        CompositionLocalProvider(LocalLiquidBottomTabScale provides { 1f }) {
            Row(
                Modifier.fillMaxSize(),
                content = content
            )
        }
    }
}
