/*
 * The editor preview and the renderer exports use. onDraw fits the current source (demo gradient
 * or custom background, GIF, animated WebP, motion frames or photo) into the view and draws the
 * badge over it with WatermarkRenderer; while the source moves or fluid/breath is on it redraws at
 * the performance policy's interval, advancing EditorState.mediaPreviewTimeSec. Dragging the badge
 * moves params.relX/relY. The render* functions serve saving and exports from any thread.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.nio.ByteBuffer
import kotlin.math.min

class WatermarkEditorView(ctx: Context) : View(ctx) {
    private val profile = WatermarkPerformancePolicy.forContext(ctx)
    private val density = ctx.resources.displayMetrics.density
    /** Blur patch budget of exports (motion frames, video frames, full-size stills). */
    val motionExportMaxEdge: Int = profile.exportPatchEdge

    private val cache = WatermarkRenderer.BlurCache()
    private val exportCache = WatermarkRenderer.BlurCache()
    private var motionOut: Bitmap? = null   // reused target of renderMotionFrame
    private var frameBmp: Bitmap? = null    // current GIF/WebP frame
    private var demoBmp: Bitmap? = null
    private var cropBmp: Bitmap? = null     // previewCustomBitmap cropped to the view
    private var cropSrc: Bitmap? = null
    private var webp: AnimatedImageDrawable? = null
    private var webpSrc: ByteArray? = null

    /** Where the photo and the badge were last drawn, in view coordinates (for dragging). */
    private val photoDst = RectF()
    private val badge = RectF()
    private var dragDx = 0f
    private var dragDy = 0f

    private var ticking = false
    private var lastTick = 0L
    private val tick = Runnable {
        val now = SystemClock.uptimeMillis()
        // Gaps after an idle spell advance the clock by at most 250 ms.
        EditorState.mediaPreviewTimeSec += min(now - lastTick, 250L) / 1000f
        lastTick = now; ticking = false; invalidate()
    }

    /** Source or params changed: (re)starts the WebP animation, drops the cached glass, redraws. */
    fun refresh() {
        val bytes = EditorState.webpBytes
        if (bytes !== webpSrc) {
            webp?.stop(); webpSrc = bytes
            webp = bytes?.let {
                runCatching { ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(it))) as? AnimatedImageDrawable }.getOrNull()
            }?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight); start() }
        }
        cache.invalidateKey()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val ms = (EditorState.mediaPreviewTimeSec * 1000f).toLong()
        val gif = EditorState.gifMovie
        val anim = webp
        val frames = EditorState.motionFrames
        var moving = !EditorState.isDemo
        val photo = when {
            EditorState.isDemo -> null
            gif != null -> frame(gif.width(), gif.height()).also {
                gif.setTime((ms % EditorState.gifDuration.coerceAtLeast(1)).toInt()); gif.draw(Canvas(it), 0f, 0f)
            }
            anim != null -> frame(anim.intrinsicWidth, anim.intrinsicHeight).also { anim.draw(Canvas(it)) }
            !frames.isNullOrEmpty() -> frameAt(frames, ms)
            else -> { moving = false; EditorState.previewBitmap }
        }
        val src = photo ?: EditorState.previewCustomBitmap?.takeIf { EditorState.isDemo }?.let { custom(it) } ?: demo()
        if (photo == null) photoDst.set(0f, 0f, width.toFloat(), height.toFloat()) else {
            val r = EditorState.photoRotation % 180 != 0
            val rw = if (r) src.height else src.width
            val rh = if (r) src.width else src.height
            val s = min(width / rw.toFloat(), height / rh.toFloat())
            photoDst.set((width - rw * s) / 2f, (height - rh * s) / 2f, (width + rw * s) / 2f, (height + rh * s) / 2f)
        }
        WatermarkRenderer.render(
            canvas, src, RectF(photoDst), EditorState.renderParams(), density,
            WatermarkRenderer.unitForPhotoWidth(photoDst.width(), density), cache,
            if (moving) profile.animatedPreviewEdge else profile.previewEdge,
            photoPreRotated = photo == null, lite = EditorState.sliderInteracting
        )
        badge.set(WatermarkRenderer.lastWatermarkRect)
        val p = EditorState.params
        if ((moving || p.fluidEnabled || p.breathEnabled) && !ticking) {
            ticking = true
            postOnAnimationDelayed(tick, profile.animationIntervalMs)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The badge is drawn turned by params.rotation about its centre: turn the touch back.
                val pt = floatArrayOf(e.x, e.y)
                Matrix().apply { setRotate(-EditorState.params.rotation.toFloat(), badge.centerX(), badge.centerY()) }.mapPoints(pt)
                if (photoDst.isEmpty || !badge.contains(pt[0], pt[1])) return false
                dragDx = badge.centerX() - e.x; dragDy = badge.centerY() - e.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val p = EditorState.params
                p.relX = ((e.x + dragDx - photoDst.left) / photoDst.width()).coerceIn(0f, 1f)
                p.relY = ((e.y + dragDy - photoDst.top) / photoDst.height()).coerceIn(0f, 1f)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> (context as? MainActivity)?.bump()
        }
        return true
    }

    /** Renders src, turned by photoRotation, with the badge into a reused outW×outH bitmap. */
    @Synchronized
    fun renderMotionFrame(src: Bitmap, outW: Int, outH: Int): Bitmap {
        val out = reuse(motionOut, outW, outH).also { motionOut = it }
        return draw(out, src, outW, outH, exportCache)
    }

    /** Draws only the badge onto the (upright, mutable) frame and returns it. */
    @Synchronized
    fun renderWatermarkOnly(frame: Bitmap, w: Int, h: Int): Bitmap =
        draw(frame, frame, w, h, exportCache, preRotated = true, skipBackground = true)

    /** Full-size still: src turned by photoRotation with the badge, as a new bitmap. */
    fun renderFull(src: Bitmap): Bitmap {
        val r = EditorState.photoRotation % 180 != 0
        val w = if (r) src.height else src.width
        val h = if (r) src.width else src.height
        return draw(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), src, w, h, null)
    }

    private fun draw(
        out: Bitmap, src: Bitmap, w: Int, h: Int, bc: WatermarkRenderer.BlurCache?,
        preRotated: Boolean = false, skipBackground: Boolean = false
    ): Bitmap {
        WatermarkRenderer.render(
            Canvas(out), src, RectF(0f, 0f, w.toFloat(), h.toFloat()), EditorState.renderParams(), density,
            WatermarkRenderer.unitForPhotoWidth(w.toFloat(), density), bc, motionExportMaxEdge,
            photoPreRotated = preRotated, skipBackground = skipBackground
        )
        return out
    }

    /** Cleared bitmap of the given size, reusing b when it fits. */
    private fun reuse(b: Bitmap?, w: Int, h: Int): Bitmap {
        if (b != null && !b.isRecycled && b.width == w && b.height == h) return b.apply { eraseColor(Color.TRANSPARENT) }
        b?.recycle()
        return Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    }

    private fun frame(w: Int, h: Int) = reuse(frameBmp, w, h).also { frameBmp = it }

    /** The motion frame shown at ms, looping over the frame delays. */
    private fun frameAt(frames: List<Bitmap>, ms: Long): Bitmap {
        val d = EditorState.motionDelays
        fun delay(i: Int) = (d?.getOrNull(i) ?: profile.animationIntervalMs.toInt()).coerceAtLeast(1).toLong()
        var t = ms % frames.indices.sumOf { delay(it) }
        for (i in frames.indices) { t -= delay(i); if (t < 0) return frames[i] }
        return frames.last()
    }

    /** The custom preview background, cover-cropped to the view. */
    private fun custom(c: Bitmap): Bitmap {
        val b = cropBmp
        if (b != null && cropSrc === c && b.width == width && b.height == height) return b
        if (b !== cropSrc) b?.recycle()
        cropSrc = c
        return BitmapUtils.centerCrop(c, width, height).also { cropBmp = it }
    }

    /** The demo background: a plain diagonal gradient the size of the view. */
    private fun demo(): Bitmap {
        demoBmp?.let { if (it.width == width && it.height == height) return it; it.recycle() }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawPaint(Paint().apply {
                shader = LinearGradient(
                    0f, 0f, width.toFloat(), height.toFloat(),
                    intArrayOf(0xFF2B5876.toInt(), 0xFF4E8FD6.toInt(), 0xFFE9A46A.toInt()), null, Shader.TileMode.CLAMP
                )
            })
            demoBmp = it
        }
    }
}
