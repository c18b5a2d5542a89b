/*
 * Builds the translucent glass look for editor controls by handing a backdrop, shape, effect
 * chain, highlight, tint and gradient overlay to drawBackdrop. The default backdrop comes from a
 * composition local that throws when no provider surrounds the caller. Dark mode and the prominent
 * flag choose every alpha and blur value.
 */
package com.ixleza.watermark.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixleza.watermark.darkModeState
import com.ixleza.watermark.glass.Backdrop
import com.ixleza.watermark.glass.drawBackdrop
import com.ixleza.watermark.glass.effects.blur
import com.ixleza.watermark.glass.effects.lens
import com.ixleza.watermark.glass.effects.vibrancy
import com.ixleza.watermark.glass.highlight.Highlight

/* ---------- Liquid Glass surface (translucent) ---------- */

val LocalGlassBackdrop = staticCompositionLocalOf<Backdrop> {
    // Reached only when no enclosing provider supplies a backdrop.
    error("Glass controls must be placed inside EditorScreen's recorded scene")
}

/**
 * The prominent flag raises blur from 6 dp to 14 dp and brightens the overlay. For example, light
 * mode's top gradient stop goes from alpha 0.5 to 0.76.
 */
@Composable
fun Modifier.glassSurface(
    backdrop: Backdrop = LocalGlassBackdrop.current,
    shape: Shape = RoundedCornerShape(20.dp),
    prominent: Boolean = false
): Modifier {
    // This value is read once and captured, so the highlight, tint and overlay lambdas all agree
    // on the mode.
    val dark = darkModeState
    // Effects apply in order: vibrancy, then blur, then a lens whose two dp sizes are converted to
    // pixels with the draw scope's density.
    return drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur((if (prominent) 14.dp else 6.dp).toPx())
            lens(
                6.dp.toPx(),
                11.dp.toPx(),
                true,
                false,
                1f
            )
        },
        highlight = { Highlight.Default.copy(alpha = if (dark) 0.55f else 0.8f) },
        tint = { glassTint(prominent, dark) },
        onDrawSurface = {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(
                        if (dark) Color.White.copy(alpha = if (prominent) 0.13f else 0.07f) else Color.White.copy(alpha = if (prominent) 0.76f else 0.5f),
                        if (dark) Color(0xFF09101F).copy(alpha = if (prominent) 0.50f else 0.20f) else Color(0xFFD9E5F4).copy(alpha = 0.28f)
                    )
                )
            )
        }
    )
}

@Composable
fun SectionLabel(text: String) {
    // The dark-mode color comes from LG.TextSub, while light mode uses a fixed gray.
    Text(
        text,
        color = if (darkModeState) LG.TextSub else Color(0xFF5A6478),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 6.dp)
    )
}
