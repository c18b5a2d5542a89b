/*
 * Text colours of the glass controls for the current mode, the surface tint that glassSurface
 * lays over the blurred backdrop, and the megabyte formatter used by the cache-clean toast.
 */
package com.ixleza.watermark.ui

import androidx.compose.ui.graphics.Color
import com.ixleza.watermark.darkModeState
import java.util.Locale

/** Main text colour: the palette's in dark mode, the light scheme's onSurface otherwise. */
internal fun tMain(): Color = if (darkModeState) LG.TextMain else Color(0xFF1A1D24)

/** Secondary text colour, as SectionLabel uses it. */
internal fun tSub(): Color = if (darkModeState) LG.TextSub else Color(0xFF5A6478)

/** Surface tint of a glass control; prominent controls get a denser tint. */
internal fun glassTint(prominent: Boolean, dark: Boolean): Color =
    if (dark) LG.Surface.copy(alpha = if (prominent) 0.45f else 0.28f)
    else Color.White.copy(alpha = if (prominent) 0.42f else 0.24f)

/** Formats a byte count as megabytes with one decimal, e.g. "12.5 MB". */
internal fun fmtMb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
