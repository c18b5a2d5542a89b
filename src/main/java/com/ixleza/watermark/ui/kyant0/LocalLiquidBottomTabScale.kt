/*
 * Composition local through which LiquidBottomTabs hands its tabs a scale lambda.
 */
package com.ixleza.watermark.ui.kyant0

import androidx.compose.runtime.staticCompositionLocalOf

/** Scale the tabs of a LiquidBottomTabs row apply to themselves; 1 outside a tab bar. */
val LocalLiquidBottomTabScale = staticCompositionLocalOf<() -> Float> { { 1f } }
