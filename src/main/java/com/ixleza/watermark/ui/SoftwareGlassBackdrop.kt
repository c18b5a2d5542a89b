/*
 * Builds a blurred, downscaled snapshot of a LayerBackdrop's graphics layer and stores it in
 * scene.softwareImage. The effect restarts whenever the scene, the blur switch, dark mode or the
 * size changes. The previous image is cleared first, so stale pixels never outlive a change.
 * Scaling and blurring run on Dispatchers.Default, and the result is published back in the
 * effect's own context. Any failure leaves the image null.
 */
package com.ixleza.watermark.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import com.ixleza.watermark.FastBlur
import com.ixleza.watermark.darkModeState
import com.ixleza.watermark.glass.backdrops.LayerBackdrop
import com.ixleza.watermark.glass.backdrops.softwareBlurEnabled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun PrepareSoftwareGlassBackdrop(
    scene: LayerBackdrop,
    size: IntSize
) {
    val enabled = softwareBlurEnabled
    val dark = darkModeState
    LaunchedEffect(scene, enabled, dark, size) {
        scene.softwareImage = null
        // If blur is disabled or the size is empty, this returns with the image still null.
        if (!enabled || size.width <= 0 || size.height <= 0) return@LaunchedEffect
        // Wait two frames so the layer has been drawn before capturing it.
        withFrameNanos { }
        withFrameNanos { }
        // A failed capture returns quietly, so softwareImage stays null.
        val source = runCatching { scene.graphicsLayer.toImageBitmap() }.getOrNull()
            ?: return@LaunchedEffect
        val prepared = try {
            withContext(Dispatchers.Default) {
                val base = source.asAndroidBitmap()
                val maxSide = 480
                // Example: a 1080x2400 layer gives scale 0.2 and 216x480 pixels. Smaller layers
                // keep their size because scale is capped at 1.
                val scale = minOf(1f, maxSide / maxOf(base.width, base.height).toFloat())
                val width = (base.width * scale).roundToInt().coerceAtLeast(1)
                val height = (base.height * scale).roundToInt().coerceAtLeast(1)
                val reduced = Bitmap.createScaledBitmap(base, width, height, true)
                val scaled = reduced.copy(Bitmap.Config.ARGB_8888, true)
                // createScaledBitmap may hand back the source itself, which must not be recycled,
                // so only a distinct intermediate is freed.
                if (reduced != base) reduced.recycle()
                val pixels = IntArray(width * height)
                scaled.getPixels(pixels, 0, width, 0, 0, width, height)
                FastBlur.blur(pixels, width, height, 3)
                scaled.setPixels(pixels, 0, width, 0, 0, width, height)
                scaled.asImageBitmap()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect stops instead of being
            // treated as an ordinary failure.
            throw error
        } catch (_: Exception) {
            null
        }
        scene.softwareImage = prepared
    }
}
