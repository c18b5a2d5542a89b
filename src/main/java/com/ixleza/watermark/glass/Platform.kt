package com.ixleza.watermark.glass

import android.os.Build
import androidx.compose.ui.geometry.Size

/** RenderEffect is available from Android 12 (S). */
fun isRenderEffectSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** RuntimeShader is available from Android 13 (TIRAMISU). */
fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/** True when the size is specified, finite and positive in both dimensions. */
internal fun Size.hasFiniteArea(): Boolean =
    this != Size.Unspecified && width.isFinite() && height.isFinite() && width > 0f && height > 0f
