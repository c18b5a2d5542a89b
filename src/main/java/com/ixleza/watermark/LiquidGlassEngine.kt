/*
 * Renders a liquid-glass lens onto an ARGB bitmap. compose copies the source pixels into a
 * per-thread buffer and blurs them, then packs the settings into Optics and calls renderPixels. It
 * finally writes the result into a reused or newly allocated bitmap. renderPixels clears the
 * output and clips the region, and for large areas it splits the rows across a shared daemon pool
 * and waits on a latch. renderRows does the per-pixel work: signed distance and normal, displaced
 * bilinear samples, then colour grading, lighting, shadow and tint. Pixels outside the shape stay
 * fully transparent.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Core liquid-glass rendering on raw ARGB pixel buffers.
 *
 * Model: a rounded-rect (or elliptical) lens refracts a blurred backdrop. Inside an edge band,
 * sampling is displaced along the shape normal by an amount that is largest at the edge and fades
 * to zero across the band; an optional edge warp modulates it with a sine flow. Per-channel offsets
 * give chromatic dispersion, and an optional interior pull magnifies the backdrop. Surface lighting
 * adds a faint directional sheen plus specular rim highlights with a Fresnel falloff, followed by
 * inner shadow, saturation/contrast and tint.
 */
object LiquidGlassEngine {

    /** Reference short side in pixels for [scaleCompensation]. */
    const val SCALE_REFERENCE_PX = 220f

    /** Quality tier: 0 = high, 1 = low (cheaper approximations for dispersion and lighting). */
    const val TIER_HIGH = 0
    const val TIER_LOW = 1

    /**
     * Per-thread arrays are kept between calls on the same thread and grown only when a larger
     * image arrives.
     */
    private val baseBuf = ThreadLocal<IntArray>()
    private val outBuf = ThreadLocal<IntArray>()
    // reused scratch for the 3 chromatic taps (avoids per-pixel FloatArray allocations)
    private val sampleBuf = ThreadLocal.withInitial { arrayOf(FloatArray(3), FloatArray(3), FloatArray(3)) }

    /**
     * Returns the cached array if it holds at least count ints, else allocates exactly count and
     * caches it; a reused array may be larger and keep stale data, so callers overwrite the range
     * they use (getPixels fills base, renderPixels clears output).
     */
    private fun buffer(local: ThreadLocal<IntArray>, count: Int): IntArray {
        val existing = local.get()
        if (existing != null && existing.size >= count) return existing
        return IntArray(count).also { local.set(it) }
    }

    /** low-res -> full-res pixel-density compensation (grows as res falls, capped at 3.2). */
    fun scaleCompensation(shortSidePx: Float, strength01: Float): Float {
        // A non-finite or near-zero strength means no compensation, so the result is 1.
        val s = if (strength01.isFinite()) strength01.coerceIn(0f, 1f) else 0f
        if (s <= 0.001f) return 1f
        val short = if (shortSidePx.isFinite()) shortSidePx.coerceAtLeast(1f) else 1f
        if (short >= SCALE_REFERENCE_PX) return 1f
        // Example: short side 110 gives (220/110)^0.45 ≈ 1.366, returned as is at strength 1 or as
        // 1.183 at strength 0.5; the 3.2 cap is reached near a 16.6 px short side at full
        // strength.
        val base = (SCALE_REFERENCE_PX / short).toDouble().pow(0.45).toFloat()
        return ((base - 1f) * s + 1f).coerceIn(1f, 3.2f)
    }

    /**
     * Returns null for a recycled source, a source or glass box smaller than 2×2; otherwise the
     * whole bitmap is produced, opaque only where the glass covers it.
     */
    fun compose(
        sharp: Bitmap,
        gL: Int, gT: Int, gW: Int, gH: Int,
        radiusPx: Float,
        blurRadiusPx: Int,
        refractHFrac: Float,
        refractAFrac: Float,
        chromaticFrac: Float,
        edgeWarp01: Float,
        innerWarp01: Float,
        depth: Boolean,
        vibrancy01: Float,
        hlStyle: Int,
        specular01: Float,
        hlAngleRad: Float,
        falloff: Float,
        tintArgb: Int,
        tint01: Float,
        innerShadow01: Float,
        contrast: Float,
        localW: Int = 0,        // glass size rendered alone (for correct normals); 0 = use the crop
        localH: Int = 0,
        rotDeg: Float = 0f,
        reuseOut: Bitmap? = null, // mutable ARGB_8888 of matching size to render into; else allocate
        phase: Float = 0f,
        refractionModel: Int = 0, // 0 = smooth quadratic edge profile, 1 = sqrt-weighted edge profile
        breathEnv: Float = 1f,
        edgeGlow01: Float = 0f,
        ellipse: Boolean = false,
        effectScale: Float = 1f,
        tier: Int = TIER_HIGH,
    ): Bitmap? {
        if (sharp.isRecycled || sharp.width < 2 || sharp.height < 2 || gW < 2 || gH < 2) return null
        val w = sharp.width
        val h = sharp.height

        // 1) blurred backdrop for refraction
        val base = buffer(baseBuf, w * h)
        sharp.getPixels(base, 0, w, 0, 0, w, h)
        // localW/localH replace the crop size for the shape's geometry and normals, while gL..gH
        // still set the centre and the rendered region.
        val rw = if (localW > 0) localW.toFloat() else gW.toFloat()
        val rh = if (localH > 0) localH.toFloat() else gH.toFloat()
        // The blur is capped at 16% of the shorter glass side, minimum 1: a 200×100 glass allows
        // at most 16, so a request of 40 becomes 16.
        val safeBlur = blurRadiusPx.coerceIn(0, max(1, (min(rw, rh) * 0.16f).toInt()))
        if (safeBlur > 0) FastBlur.blur(base, w, h, safeBlur)

        // 2) refraction + chromatic split + material response
        val params = Optics(
            cx = gL + gW / 2f,
            cy = gT + gH / 2f,
            width = rw,
            height = rh,
            radius = radiusPx,
            rotation = rotDeg,
            ellipse = ellipse,
            refractHeight = refractHFrac,
            refractAmount = refractAFrac,
            chromatic = chromaticFrac,
            edgeWarp = edgeWarp01,
            innerWarp = innerWarp01,
            depth = depth,
            vibrancy = vibrancy01,
            highlightStyle = hlStyle,
            specular = specular01,
            lightAngle = hlAngleRad,
            falloff = falloff,
            tint = tintArgb,
            tintStrength = tint01,
            innerShadow = innerShadow01,
            contrast = contrast,
            phase = phase,
            refractionModel = refractionModel,
            breath = breathEnv,
            edgeGlow = edgeGlow01,
            effectScale = effectScale.takeIf { it.isFinite() }?.coerceIn(0.5f, 4f) ?: 1f,
            tier = tier,
        )
        // Output is a separate buffer because displaced samples read neighbouring source pixels;
        // rendering in place would sample already-written results.
        val out = buffer(outBuf, w * h)
        renderPixels(base, out, w, h, params, gL, gT, gW, gH)

        // The caller's bitmap is used only if it is live, mutable and exactly w×h; anything else
        // gets a fresh ARGB_8888 bitmap.
        val bmp = if (reuseOut != null && !reuseOut.isRecycled && reuseOut.isMutable &&
            reuseOut.width == w && reuseOut.height == h
        ) reuseOut else Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(out, 0, w, 0, 0, w, h)
        return bmp
    }

    /**
     * Plain holder; values are stored as given, and renderRows replaces non-finite fields and
     * clamps ranges itself.
     */
    internal data class Optics(
        val cx: Float, val cy: Float, val width: Float, val height: Float,
        val radius: Float = 0f, val rotation: Float = 0f, val ellipse: Boolean = false,
        val refractHeight: Float = 0.5f, val refractAmount: Float = 0.55f, val chromatic: Float = 0.35f,
        val edgeWarp: Float = 0.25f, val innerWarp: Float = 0.1f, val depth: Boolean = true,
        val vibrancy: Float = 0.65f, val highlightStyle: Int = EditorState.HL_DEFAULT, val specular: Float = 0.55f,
        val lightAngle: Float = 0.7853982f, val falloff: Float = 1.1f, val tint: Int = -1, val tintStrength: Float = 0f,
        val innerShadow: Float = 0.26f, val contrast: Float = 1.1f, val phase: Float = 0f,
        val refractionModel: Int = 0, val breath: Float = 1f, val edgeGlow: Float = 0.5f,
        val effectScale: Float = 1f, val tier: Int = TIER_HIGH,
    )

    /** Renders the glass over the given region of source into output, splitting rows across the pool for large areas. */
    internal fun renderPixels(
        source: IntArray,
        output: IntArray,
        w: Int,
        h: Int,
        p: Optics,
        left: Int = 0,
        top: Int = 0,
        width: Int = w,
        height: Int = h,
    ) {
        /**
         * Throws IllegalArgumentException if either buffer is too small for w×h.
         */
        require(w > 0 && h > 0 && source.size >= w * h && output.size >= w * h)
        /**
         * Clearing first leaves pixels outside the region or shape, and rows whose worker threw,
         * transparent.
         */
        output.fill(0, 0, w * h)
        val x0 = left.coerceIn(0, w)
        /**
         * Long arithmetic keeps left + width from overflowing Int before clamping.
         */
        val x1 = (left.toLong() + width).coerceIn(0L, w.toLong()).toInt()
        val y0 = top.coerceIn(0, h)
        val y1 = (top.toLong() + height).coerceIn(0L, h.toLong()).toInt()
        if (x1 <= x0 || y1 <= y0) return

        /**
         * Splitting only pays for regions with at least 8 rows and 4096 pixels, e.g. 64×64
         * qualifies; workers are capped by pool size and row count.
         */
        val workerCount = if (y1 - y0 >= 8 && (x1 - x0) * (y1 - y0) >= 4096) {
            min(pool.maximumPoolSize, y1 - y0)
        } else 0
        /**
         * A pool thread renders inline instead of queueing and awaiting its own subtasks, which
         * could block every fixed worker at once.
         */
        if (workerCount > 1 && !Thread.currentThread().name.startsWith("lgw-glass")) {
            val latch = CountDownLatch(workerCount)
            // Ceiling division: 100 rows over 8 workers gives 13 each, the last gets 9; with 10
            // rows, 8 workers get 2 rows and workers 5–7 get none, so they count down at once to
            // let the latch reach zero.
            val rows = (y1 - y0 + workerCount - 1) / workerCount
            for (worker in 0 until workerCount) {
                val yb = y0 + worker * rows
                val ye = min(y0 + (worker + 1) * rows, y1)
                if (yb >= ye) { latch.countDown(); continue }
                pool.execute {
                    try {
                        renderRows(source, output, w, h, p, x0, x1, yb, ye)
                    } catch (_: Throwable) {
                        // latch must drain even on fault; pixels stay transparent
                    }
                    latch.countDown()
                }
            }
            // Bands are disjoint rows, so workers write separate output ranges without locking;
            // the caller blocks until all finish.
            latch.await()
        } else {
            renderRows(source, output, w, h, p, x0, x1, y0, y1)
        }
    }

    private fun renderRows(
        source: IntArray, output: IntArray, w: Int, h: Int, p: Optics,
        x0: Int, x1: Int, y0: Int, y1: Int,
    ) {
        // Sizes fall back to the region and are at least 2 so half-sizes and later divisions stay
        // nonzero.
        val rw = p.width.takeIf { it.isFinite() }?.coerceAtLeast(2f) ?: (x1 - x0).toFloat().coerceAtLeast(2f)
        val rh = p.height.takeIf { it.isFinite() }?.coerceAtLeast(2f) ?: (y1 - y0).toFloat().coerceAtLeast(2f)
        val hx = rw * 0.5f
        val hy = rh * 0.5f
        val shortSide = min(rw, rh)
        // Corner radius is capped at half the short side, where a rounded rect becomes a stadium.
        val cornerRadius = p.radius.takeIf { it.isFinite() }?.coerceIn(0f, shortSide * 0.5f) ?: 0f
        val rotation = p.rotation.takeIf { it.isFinite() } ?: 0f
        val angle = rotation * (PI.toFloat() / 180f)
        val ca = cos(angle)
        val sa = sin(angle)
        val cx = p.cx.takeIf { it.isFinite() } ?: w * 0.5f
        val cy = p.cy.takeIf { it.isFinite() } ?: h * 0.5f

        // Finite, clamped parameters.
        val refractAmount = p.refractAmount.unit()
        val edgeWarp = p.edgeWarp.unit(); val innerWarp = p.innerWarp.unit()
        // Chromatic allows up to 2; the other strengths are clamped to 0..1, with non-finite
        // values treated as 0.
        val breath = p.breath.unit(); val chromatic = p.chromatic.takeIf { it.isFinite() }?.coerceIn(0f, 2f) ?: 0f
        val edgeGlow = p.edgeGlow.unit(); val specular = p.specular.unit()
        val phase = p.phase.takeIf { it.isFinite() } ?: 0f
        val low = p.tier == TIER_LOW

        // The effect scale widens the edge band (and with it the displacement amplitude).
        val effectScale = p.effectScale.takeIf { it.isFinite() }?.coerceIn(0.5f, 4f) ?: 1f
        // Edge band width, e.g. short side 200, refractHeight 0.5, scale 1: (0.035 + 0.0425) × 200
        // = 15.5 px; with refractAmount 0.55 and breath 1 the amplitude is 15.5 × 0.55 × 0.78 ≈
        // 6.65 px.
        val byHeight = (0.035f + p.refractHeight.unit() * 0.085f) * shortSide * effectScale
        val refractW = max(1.5f * effectScale, byHeight)
        val sheetAmplitude = refractW * refractAmount * 0.78f * breath
        val lightAngle = p.lightAngle.takeIf { it.isFinite() } ?: (PI / 4.0).toFloat()
        // The light vector is the negated angle direction: π/4 gives (-0.707, -0.707), up-left
        // with y pointing down.
        val lightX = -cos(lightAngle)
        val lightY = -sin(lightAngle)
        val falloff = p.falloff.takeIf { it.isFinite() }?.coerceIn(0.5f, 3f) ?: 1f
        val contrast = p.contrast.takeIf { it.isFinite() }?.coerceIn(0.5f, 2f) ?: 1f
        val saturation = 1f + p.vibrancy.unit() * 0.12f
        val tintAmount = p.tintStrength.unit(); val innerShadow = p.innerShadow.unit()
        val warpEnabled = edgeWarp > 0.001f
        // The scratch taps are per thread so pool workers never share them.
        val rgb = sampleBuf.get()
        val sample0 = rgb[0]; val sample1 = rgb[1]; val sample2 = rgb[2]

        for (y in y0 until y1) {
            for (x in x0 until x1) {
                val px = x + 0.5f - cx
                val py = y + 0.5f - cy
                // Inverse rotation takes the pixel centre into the shape's unrotated frame.
                val lx = px * ca + py * sa
                val ly = -px * sa + py * ca
                // signed distance and outward normal in the shape's local frame
                val distance: Float
                var normalX: Float
                var normalY: Float
                if (p.ellipse) {
                    val a = lx / hx
                    val b = ly / hy
                    // q is the normalised radius; (q − 1)·q/gradient is a first-order signed
                    // distance; at the exact centre the gradient vanishes and half the short side
                    // is used.
                    val q = sqrt(a * a + b * b)
                    val gradient = sqrt((a / hx) * (a / hx) + (b / hy) * (b / hy))
                    distance = if (gradient > 0.000001f) (q - 1f) * q / gradient else -min(hx, hy)
                    // The gradient of x²/hx² + y²/hy² gives the outward normal; at the centre it
                    // defaults to pointing up.
                    normalX = lx / (hx * hx)
                    normalY = ly / (hy * hy)
                    val nLength = sqrt(normalX * normalX + normalY * normalY)
                    if (nLength > 0.000001f) { normalX /= nLength; normalY /= nLength } else { normalX = 0f; normalY = -1f }
                } else {
                    // Rounded-box distance: for hx=100, hy=50, r=20 and a point at (90, 40),
                    // qx=10, qy=20, outside=√500≈22.36 and distance≈2.36, just outside the corner.
                    val qx = abs(lx) - (hx - cornerRadius)
                    val qy = abs(ly) - (hy - cornerRadius)
                    val maxQ = max(qx, qy)
                    val outside = if (qx > 0f && qy > 0f) sqrt(qx * qx + qy * qy) else max(maxQ, 0f)
                    distance = outside + min(maxQ, 0f) - cornerRadius
                    // Inside the inner rectangle the normal follows the axis whose edge is nearer,
                    // i.e. the larger q.
                    if (outside > 0.000001f) { normalX = sign(lx) * max(qx, 0f) / outside; normalY = sign(ly) * max(qy, 0f) / outside }
                    else if (qx > qy) { normalX = sign(lx); normalY = 0f } else { normalX = 0f; normalY = sign(ly) }
                }
                // Coverage ramps over about 1.6 px: distance −0.8 gives 1, 0 gives 0.5, 0.8 gives
                // 0; skipped pixels keep the cleared transparent value.
                val coverage = 1f - smoothstep(-0.8f, 0.8f, distance)
                if (coverage <= 0.001f) continue
                val depth = max(-distance, 0f)

                // Edge refraction profile plus interior magnification.
                val profile01 = 1f - smoothstep(0f, refractW, depth)
                // The local normal is rotated back to image space so the displacement follows the
                // drawn shape.
                val nx = normalX * ca - normalY * sa
                val ny = normalX * sa + normalY * ca
                val flow = if (warpEnabled) 1f + 0.18f * edgeWarp *
                    sin(lx / shortSide * 5f + ly / shortSide * 3f + phase) else 1f
                // Both models map 0→0 and 1→1; at 0.5, model 0 gives 0.75 and model 1 gives about
                // 0.354, so model 1 concentrates bending nearer the rim.
                val profile = if (p.refractionModel == 1) sqrt(max(profile01, 0f)) * profile01 else profile01 * (2f - profile01)
                // Positive magnitude moves the sample outward along the normal, so the rim shows
                // backdrop from beyond the edge.
                val magnitude = sheetAmplitude * profile * flow
                val depthFade = smoothstep(0f, refractW, depth)
                val interiorWarp = (0.065f * innerWarp + if (p.depth) refractAmount * 0.018f else 0f) * breath * depthFade
                // The interior terms reduce to sampling at centre + offset × (1 − interiorWarp):
                // innerWarp 1 with depth and refractAmount 0.55 gives 0.0749, about 1.08×
                // magnification past the band.
                val tx = x + magnitude * nx - lx * interiorWarp * ca + ly * interiorWarp * sa
                val ty = y + magnitude * ny - lx * interiorWarp * sa - ly * interiorWarp * ca
                // A non-finite target falls back to the pixel itself.
                val tx0 = tx.takeIf { it.isFinite() } ?: x.toFloat()
                val ty0 = ty.takeIf { it.isFinite() } ?: y.toFloat()
                sample(source, w, h, tx0, ty0, sample1)
                var r = sample1[0]; var g = sample1[1]; var b = sample1[2]

                if (chromatic > 0.001f && profile01 > 0.01f) {
                    // Red/blue split along the edge normal; the low tier approximates it by shifting channels.
                    val dispersion = 0.009f * shortSide * chromatic * profile01 * breath
                    if (low) {
                        // The low tier takes no extra taps and shifts red up and blue down by
                        // dispersion × profile01 × 0.35.
                        r += dispersion * profile01 * 0.35f
                        b -= dispersion * profile01 * 0.35f
                    } else {
                        sample(source, w, h, tx + nx * dispersion, ty + ny * dispersion, sample0); r = sample0[0]
                        sample(source, w, h, tx - nx * dispersion, ty - ny * dispersion, sample2); b = sample2[2]
                    }
                }

                // Capture the refracted backdrop before material colour is applied.
                val envR = sample1[0]; val envG = sample1[1]; val envB = sample1[2]
                // Rec. 709 luma weights; saturation goes up to 1.12 at full vibrancy.
                val luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b
                r = luminance + (r - luminance) * saturation
                g = luminance + (g - luminance) * saturation
                b = luminance + (b - luminance) * saturation
                val dynamicRange01 = (luminance / 255f).coerceIn(0f, 1f)
                // The x(1 − x) factor vanishes at black and white: contrast 1.2 at luminance
                // 191.25 adds 0.2 × 63.75 × 2 × 0.1875 ≈ 4.78.
                val localContrast = (contrast - 1f) * (luminance - 127.5f) * 2f * dynamicRange01 * (1f - dynamicRange01)
                r = luminance + (r - luminance) * contrast + localContrast
                g = luminance + (g - luminance) * contrast + localContrast
                b = luminance + (b - luminance) * contrast + localContrast

                // The bevel is lit only inside the edge band and only when both edge glow and
                // specular are nonzero.
                val bevelEnabled = edgeGlow > 0.001f && specular > 0.001f && depth < refractW
                val needsLighting = bevelEnabled || (innerShadow > 0.001f && profile01 > 0.001f)
                val facing = if (needsLighting) (nx * lightX + ny * lightY).coerceIn(-1f, 1f) else 0f
                // returnLight measures how far the normal faces away from the light, feeding the
                // back-rim term and the inner shadow.
                val returnLight = max(-facing, 0f)

                // Faint directional surface sheen plus rim highlight and inner shadow.
                val style = when (p.highlightStyle) { EditorState.HL_PLAIN -> 0.35f; EditorState.HL_AMBIENT -> 0.7f; else -> 1f }
                val ambient = if (p.highlightStyle == EditorState.HL_PLAIN) 0f else {
                    // v runs from 0 to 1 across the lens toward the light, giving a sheen of 0.018
                    // to 0.048 times specular.
                    val v = (lx / hx * lightX + ly / hy * lightY) * 0.5f + 0.5f
                    specular * (v.coerceIn(0f, 1f) * 0.03f + 0.018f)
                }
                val facingLight = if (!bevelEnabled) 0f else {
                    val raw = max(facing, 0f)
                    // The low tier replaces pow with a square, or a cube from falloff 1.6 up.
                    val directional = if (low) { if (falloff >= 1.6f) raw * raw * raw else raw * raw } else raw.pow(falloff)
                    // crisp bloom at the very rim + low-gain Fresnel
                    val rim = if (depth < refractW * 0.38f) bevelProfile(depth / max(1f, refractW * 0.38f)) else 0f
                    // The Fresnel term decays over 22% of the band; the low tier uses 1/(1 +
                    // 2.2t²) in place of exp.
                    val fres = if (low) { val t = depth / max(1f, refractW * 0.22f); 1f / (1f + t * t * 2.2f) } else exp(-depth / max(1f, refractW * 0.22f))
                    specular * edgeGlow * style * ((0.38f * directional + 0.11f) * rim + (0.24f * directional + 0.09f * returnLight) * fres)
                }
                // The cap of 0.75 keeps some shaded colour under even the brightest highlight.
                val lightW = (ambient + facingLight).coerceIn(0f, 0.75f)
                // Blends toward near-white plus a share of the backdrop: lightW 0.1, r 100, envR
                // 100 targets 232 and gives 113.2.
                r += (0.14f * envR + 218f - r) * lightW; g += (0.11f * envG + 227f - g) * lightW; b += (0.06f * envB + 239f - b) * lightW
                // Strongest darkening, with all factors at 1, is 1 − 0.205 = 0.795 at the rim.
                if (innerShadow > 0.001f) { val shadow = 1f - innerShadow * profile01 * (0.17f * returnLight + 0.035f); r *= shadow; g *= shadow; b *= shadow }
                // Linear blend toward the tint's RGB; the tint's alpha byte is not used.
                if (tintAmount > 0.001f) { r += (red(p.tint) - r) * tintAmount; g += (green(p.tint) - g) * tintAmount; b += (blue(p.tint) - b) * tintAmount }

                // Alpha comes only from coverage, while RGB is written unpremultiplied as
                // setPixels expects.
                val alpha = (255f * coverage + 0.5f).toInt().coerceIn(0, 255)
                val old = source[y * w + x]
                // A non-finite channel falls back to the source pixel's value before rounding and
                // clamping.
                output[y * w + x] = (alpha shl 24) or (byte(r.finite(red(old))) shl 16) or
                    (byte(g.finite(green(old))) shl 8) or byte(b.finite(blue(old)))
            }
        }
    }

    // bilinear clamped sample into a reusable RGB scratch array (no per-pixel allocation)
    private fun sample(src: IntArray, w: Int, h: Int, fx: Float, fy: Float, out: FloatArray) {
        // Clamping to the image makes taps past the border repeat edge pixels; non-finite
        // coordinates read the top-left.
        val fxf = if (fx.isFinite()) fx.coerceIn(0f, (w - 1).toFloat()) else 0f
        val fyf = if (fy.isFinite()) fy.coerceIn(0f, (h - 1).toFloat()) else 0f
        val x0 = fxf.toInt(); val y0 = fyf.toInt()
        // At the last row or column both taps are the same pixel, so interpolation still works.
        val x1 = minOf(x0 + 1, w - 1); val y1 = minOf(y0 + 1, h - 1)
        val tx = fxf - x0; val ty = fyf - y0
        val p00 = src[y0 * w + x0]; val p10 = src[y0 * w + x1]
        val p01 = src[y1 * w + x0]; val p11 = src[y1 * w + x1]
        val w00 = (1 - tx) * (1 - ty); val w10 = tx * (1 - ty); val w01 = (1 - tx) * ty; val w11 = tx * ty
        out[0] = red(p00) * w00 + red(p10) * w10 + red(p01) * w01 + red(p11) * w11
        out[1] = green(p00) * w00 + green(p10) * w10 + green(p01) * w01 + green(p11) * w11
        out[2] = blue(p00) * w00 + blue(p10) * w10 + blue(p01) * w01 + blue(p11) * w11
    }

    /**
     * unit turns non-finite values into 0 and then clamps to 0..1.
     */
    private fun Float.finite(fallback: Float = 0f): Float = if (isFinite()) this else fallback
    private fun Float.unit(): Float = finite().coerceIn(0f, 1f)
    /**
     * Rounds half up, then clamps to one byte.
     */
    private fun byte(v: Float) = (0.5f + v).toInt().coerceIn(0, 255)
    /**
     * sign returns 1 for zero, so normals on an axis point in the positive direction.
     */
    private fun red(c: Int) = ((c ushr 16) and 0xff).toFloat(); private fun green(c: Int) = ((c ushr 8) and 0xff).toFloat(); private fun blue(c: Int) = (c and 0xff).toFloat(); private fun sign(v: Float) = if (v < 0f) -1f else 1f

    /**
     * Hermite ramp 3t² − 2t³ of the clamped position between the edges.
     */
    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float { val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f); return t * t * (3f - 2f * t) }

    /**
     * Rim bevel mask over t in (0, 1): a sine arc raised to the power 0.8, zero outside the
     * open interval or for non-finite input.
     */
    internal fun bevelProfile(t: Float): Float {
        if (!t.isFinite() || t <= 0f || t >= 1f) return 0f
        // Example: t 0.5 gives 1; t 0.25 gives sin(π/4)^0.8 ≈ 0.758.
        return sin(t * PI).coerceIn(0.0, 1.0).pow(0.8).toFloat()
    }

    // shared worker pool for row-parallel rendering; its thread name guards against re-entrant splitting
    private val pool by lazy {
        // The pool has one fixed thread per core up to 8, sharing an unbounded queue; it is
        // created on the first call that splits work, and its threads are daemons that don't block
        // process exit.
        val n = Runtime.getRuntime().availableProcessors().coerceIn(1, 8)
        ThreadPoolExecutor(
            n, n, 20, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { r ->
                Thread(r, "lgw-glass").apply { isDaemon = true; priority = Thread.NORM_PRIORITY }
            },
        )
    }
}
