/*
 * Supplies the app's Material 3 theme and a layered full-screen backdrop. LiquidGlassTheme picks a
 * dark or light color scheme from darkModeState each time it composes. Modifier.liquidBackground
 * stacks a vertical gradient, a dark-only radial overlay and three soft circular glows, then fills
 * the available size. The gradients and glow brushes are kept in file-level variables keyed on
 * theme and size, so they are rebuilt only when those inputs change.
 */
package com.ixleza.watermark.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.ixleza.watermark.darkModeState

private val GlassColorScheme = darkColorScheme(
    primary          = LG.Blue,
    onPrimary        = Color.White,
    secondary        = LG.Orange,
    tertiary         = LG.Red,
    background       = LG.Bg,
    onBackground     = LG.TextMain,
    surface          = LG.Surface,
    onSurface        = LG.TextMain,
    surfaceVariant   = Color(0xFF161E2F),
    onSurfaceVariant = LG.TextSub,
)

private val LightGlassColorScheme = lightColorScheme(
    primary          = LG.BlueDeep,
    onPrimary        = Color.White,
    secondary        = Color(0xFFB96600),
    tertiary         = LG.Red,
    background       = Color(0xFFF0F3FA),
    onBackground     = Color(0xFF1A1D24),
    surface          = Color(0xFFE7EDF7),
    onSurface        = Color(0xFF1A1D24),
    surfaceVariant   = Color(0xFFDCE4F1),
    onSurfaceVariant = Color(0xFF526079),
)

@Composable
fun LiquidGlassTheme(content: @Composable () -> Unit) {
    // Only the colors are swapped; typography passes through from the enclosing theme unchanged.
    MaterialTheme(
        colorScheme = if (darkModeState) GlassColorScheme else LightGlassColorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}

// Colors of the liquid blobs
private val LiquidGlowColors = listOf(
    Color(0xFF558AFF),   // vivid sky blue
    Color(0xFFAA6FE5),   // violet
    Color(0xFF3FC9CB),   // teal accent
)

// Cached brushes — rebuilt only when size or theme changes
private var glowBrushKey: Long = Long.MIN_VALUE
/**
 * One brush per glow center, in the same order as LiquidGlowColors; valid only for the size and
 * theme encoded in glowBrushKey.
 */
private var glowBrushes: List<Brush> = emptyList()
/**
 * The MIN_VALUE start never equals a real key (0 or 1), so the first call always builds the brush.
 */
private var liquidBgBrushKey: Int = Int.MIN_VALUE
private var liquidBgBrush: Brush? = null
/**
 * Same sentinel idea as liquidBgBrushKey: the first dark call builds the overlay.
 */
private var liquidGlowOverlayKey: Int = Int.MIN_VALUE
private var liquidGlowOverlay: Modifier = Modifier

// centers for the three blobs
private fun liquidGlowCenters(w: Float, h: Float): List<Offset> = listOf(
    Offset(w * 0.12f, h * 0.20f),   // top-left blue
    Offset(w * 0.90f, h * 0.57f),   // right violet
    Offset(w * 0.25f, h * 0.94f),   // bottom-left teal
)

// Modifier extension: liquid glass background
fun Modifier.liquidBackground(): Modifier {
    // Read once so the gradient, overlay and glows all use the same theme within one call.
    val dark = darkModeState
    return this
        .then(
            liquidBackgroundModifier(dark = dark)
        )
        .then(
            // Overlay additional bright radial blobs for iOS-like liquid feel
            liquidGlowOverlayModifier(dark = dark)
        )
        .drawBehind {
            // draw three large radial blobs
            val w = size.width
            val h = size.height
            // Centers and radius must match those in liquidGlowBrushes, because each gradient is
            // fixed in absolute pixels and would not line up with its circle otherwise.
            val centers = liquidGlowCenters(w, h)
            // For example, a width of 1080 gives a radius of 1026, so each circle spans nearly the
            // whole width.
            val radius = w * 0.95f
            val brushes = liquidGlowBrushes(w, h, dark)

            // brushes[i] pairs with centers[i]; both lists hold three entries.
            for (i in centers.indices) {
                drawCircle(
                    brush = brushes[i],
                    radius = radius,
                    center = centers[i]
                )
            }
        }
        .fillMaxSize()
}

private fun liquidGlowBrushes(w: Float, h: Float, dark: Boolean): List<Brush> {
    // Mixes the raw bits of width and height with the theme, so switching the theme alone changes
    // the key by one and forces a rebuild.
    val key = w.toRawBits().toLong() * 31L + h.toRawBits().toLong() * 7L + if (dark) 1L else 0L
    if (key == glowBrushKey) return glowBrushes

    val centers = liquidGlowCenters(w, h)
    val radius = w * 0.95f
    // The lower alpha keeps the glows faint against the pale light background.
    val alpha = if (dark) 0.22f else 0.14f

    // i also indexes LiquidGlowColors, so there must be no more centers than colors.
    glowBrushes = centers.mapIndexed { i, c ->
        Brush.radialGradient(
            colors = listOf(
                LiquidGlowColors[i].copy(alpha = alpha),
                Color.Transparent
            ),
            center = c,
            radius = radius
        )
    }
    glowBrushKey = key
    return glowBrushes
}

private fun liquidBackgroundModifier(dark: Boolean): Modifier {
    val key = if (dark) 1 else 0
    // Rebuilt only when the theme flips; with its default start and end, the gradient spans the
    // full height of whatever it draws on.
    if (key != liquidBgBrushKey) {
        liquidBgBrush = if (dark) {
            Brush.verticalGradient(
                0.0f to Color(0xFF0B1322),
                0.4f to Color(0xFF141A3A),
                0.7f to Color(0xFF1A1440),
                1.0f to Color(0xFF0E2A3A)
            )
        } else {
            Brush.verticalGradient(
                0.0f to Color(0xFFF2F4FB),
                0.45f to Color(0xFFE8ECFA),
                0.75f to Color(0xFFF6EBFA),
                1.0f to Color(0xFFE3F0F6)
            )
        }
        liquidBgBrushKey = key
    }
    // Never null here, because the first call always passes the key check and assigns a brush.
    return Modifier.background(liquidBgBrush!!)
}

private fun liquidGlowOverlayModifier(dark: Boolean): Modifier {
    // Light mode gets no overlay, and the cached dark overlay is left intact for the next dark
    // call.
    if (!dark) return Modifier

    // Because the key is constant, the overlay is built once and reused from then on.
    val key = 1
    if (key != liquidGlowOverlayKey) {
        // No center is given, so the gradient centers on the drawn area, and its 1200-pixel radius
        // stays the same on every screen size.
        liquidGlowOverlay = Modifier.background(
            Brush.radialGradient(
                colors = listOf(
                    LG.BgGlow.copy(alpha = 0.55f),
                    LG.BgGlow2.copy(alpha = 0.25f),
                    Color.Transparent
                ),
                radius = 1200f
            )
        )
        liquidGlowOverlayKey = key
    }
    return liquidGlowOverlay
}
