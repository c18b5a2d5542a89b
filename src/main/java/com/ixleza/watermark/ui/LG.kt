/*
 * Holds the fixed colors used by the glass UI. These are an accent, status colors, dark background
 * and surface tones, text shades, a stroke, and a list of eight swatches.
 */
package com.ixleza.watermark.ui

import androidx.compose.ui.graphics.Color

/** Liquid-Glass palette (system blue accent). */
object LG {
    val Blue       = Color(0xFF0A84FF)
    val BlueDeep   = Color(0xFF0066D6)
    val Green      = Color(0xFF30D158)
    val Orange     = Color(0xFFFF9F0A)
    val Red        = Color(0xFFFF453A)
    /**
     * Cyan and CyanDeep alias the blue accents, so both names render identically.
     */
    val Cyan       = Blue
    val CyanDeep   = BlueDeep
    val Bg         = Color(0xFF070B14)
    val BgGlow     = Color(0xFF111C33)
    val BgGlow2    = Color(0xFF0A1120)
    val Surface    = Color(0xFF0D1422)
    val TextMain   = Color(0xFFF5F7FA)
    val TextSub    = Color(0xFF949CAE)
    /**
     * CardStroke is white at 30% alpha, so it takes on whatever lies beneath it.
     */
    val CardStroke = Color.White.copy(alpha = 0.30f)
    val Swatches = listOf(
        Color(0xFFFFFFFF),
        Color(0xFFFFF6E8),
        Color(0xFF111111),
        Color(0xFF4C8DFF),
        Color(0xFFFFD28A),
        Color(0xFFFF8FB0),
        Color(0xFF8FF0C8),
        Color(0xFFB79CFF)
    )
}
