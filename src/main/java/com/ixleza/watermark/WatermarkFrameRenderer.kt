/*
 * Draws a watermarked copy of a frame into a new ARGB_8888 bitmap of the same size and returns it,
 * using the current editor render parameters.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

/** 把原始帧渲染成带水印帧。 */
internal class WatermarkFrameRenderer(private val density: Float, private val activity: MainActivity) : (Bitmap) -> Bitmap {
    override fun invoke(frame: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val fc = Canvas(out)
        val fd = RectF(0f, 0f, frame.width.toFloat(), frame.height.toFloat())
        // Scales the 393-unit layout to this frame's width, e.g. 786 px at density 2 gives 1.
        val fUnit = frame.width / 393f / density
        WatermarkRenderer.render(
            fc, frame, fd, EditorState.renderParams(),
            density, fUnit, null,
            activity.preview?.motionExportMaxEdge ?: 480,
            true
        )
        return out
    }
}
