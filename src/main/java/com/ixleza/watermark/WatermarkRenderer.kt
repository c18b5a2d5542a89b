/*
 * Draws a photo onto a Canvas and lays a liquid-glass badge over it, holding a model name, a model
 * code, a date/time and an optional logo. The path runs like this: render copies the parameters
 * into a per-thread Ctx, and renderInner draws the photo, with optional rotation. It then sizes
 * the badge through measure, re-measuring with a stretch factor (extend) and a shrink factor, and
 * clamps the badge's rotated bounds inside the photo. Next it builds the outline path and draws
 * the shadow, the blurred glass from BlurCache, the border, and finally the text and logo through
 * drawContent. Paints, paths, rects and the last watermark rect are ThreadLocal per thread.
 * Decoded logos live in one shared concurrent map, and typefaces are resolved once under a lock on
 * the object. BlurCache keys its composite on a string of every input, so unchanged frames reuse
 * the same bitmap.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ExifInterface
import android.text.TextPaint
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Stateless helpers sit beside two kinds of state: per-thread scratch objects (Ctx, lastRectLocal)
 * and process-wide caches (logos, typefaces, resolved font name). Any thread may render, as long
 * as it uses its own BlurCache.
 */
object WatermarkRenderer {

    /**
     * Each rendering thread gets its own RectF, so a preview thread and an export thread never
     * overwrite each other's reported watermark bounds.
     */
    private val lastRectLocal = ThreadLocal<RectF>()
    
    // 缓存解码后的品牌logo
    private val brandBitmapCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Returns the calling thread's RectF and creates it on first use. renderInner overwrites it in
     * place with the unrotated badge bounds on every layout, so callers that need a stable value
     * must copy it.
     */
    val lastWatermarkRect: RectF
        get() {
            return lastRectLocal.get() ?: RectF().also { lastRectLocal.set(it) }
        }

    /**
     * Turns photo width into a size unit that measure multiplies by density. The result is
     * (width/393)/density: a 1179 px photo at density 3 gives (1179/393)/3 = 1. A width or density
     * that is non-finite or not positive falls back to 393 or 1, so the result is always finite
     * and positive.
     */
    fun unitForPhotoWidth(photoWidthPx: Float, deviceDensity: Float): Float {
        val pw = if (photoWidthPx.isFinite() && photoWidthPx > 0f) photoWidthPx else 393f
        val d = if (deviceDensity.isFinite() && deviceDensity > 0f) deviceDensity else 1f
        return (pw / 393f) / d
    }

    /**
     * Result of measure. w and h are the full badge size including padding on both sides. sUnit,
     * gap and extend are kept so that drawContent can recompute every offset the same way measure
     * did.
     */
    private class Ui(
        val w: Float, val h: Float, val titleSize: Float, val subSize: Float,
        val padH: Float, val padV: Float, val sUnit: Float, val gap: Float,
        val extend: Float = 1f   // 实际拉伸比
    )

    /**
     * Per-thread scratch for one render. The typefaces of the text paints are fixed when the Ctx
     * is built, which is why ctx() throws the Ctx away and builds a new one whenever the font mode
     * changes.
     */
    private class Ctx {
        /**
         * render copies the caller's params in here, so renderInner can blank and restore
         * model/dateText without touching the caller's object.
         */
        val renderParams = EditorState.Params()
        private var rawDate: String = ""
        private var cachedDate: String = ""
        private var cachedLiveSeconds: Boolean = true
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = resolveTypeface(EditorState.params.fontMode, true); hinting = Paint.HINTING_OFF
        }
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = resolveTypeface(EditorState.params.fontMode, false); hinting = Paint.HINTING_OFF
        }
        val wmRect = RectF()
        val tmpRect = RectF()
        val path = Path()
        
        // 非实时秒时去掉末尾的 ":ss"
        fun displayDate(value: String, liveSeconds: Boolean): String {
            // Memoised on the last input and flag. The last three characters are dropped only when
            // they are ':' followed by two digits and seconds are not live: "12:34:56" becomes
            // "12:34". Strings shorter than three characters give a negative suffix and pass
            // through unchanged.
            if (rawDate != value || cachedLiveSeconds != liveSeconds) {
                rawDate = value
                cachedLiveSeconds = liveSeconds
                val suffix = value.length - 3
                cachedDate = if (!liveSeconds && suffix >= 0 && value[suffix] == ':' &&
                    value[suffix + 1] in '0'..'9' && value[suffix + 2] in '0'..'9') value.substring(0, suffix)
                             else value
            }
            return cachedDate
        }
    }

    /**
     * ctxLocal and ctxFontMode are set together in ctx(). The recorded mode is what lets a thread
     * notice that the global font mode has changed.
     */
    private var ctxLocal = ThreadLocal<Ctx>()
    private var ctxFontMode = ThreadLocal<Int>()

    /**
     * Gives the font mode this thread's Ctx was built with, or the global mode before any Ctx
     * exists. drawContent uses it only for logging.
     */
    private val Ctx.activeFontMode: Int get() = ctxFontMode.get() ?: EditorState.params.fontMode

    /**
     * A new Ctx is created when the thread has none, or when EditorState.params.fontMode differs
     * from the mode recorded here. The text paints therefore always carry the typeface for the
     * current mode.
     */
    private fun ctx(): Ctx {
        val p = EditorState.params
        var c = ctxLocal.get()
        if (c == null || ctxFontMode.get() != p.fontMode) {
            c = Ctx()
            ctxLocal.set(c)
            ctxFontMode.set(p.fontMode)
        }
        return c
    }

    // 解码品牌/自定义logo并缓存；自定义logo降采样到两边都不超过512px
    private fun loadBrandBitmap(p: EditorState.Params, asset: String?): Bitmap? {
        // With no brand asset and an empty custom path there is nothing to load. Otherwise the
        // asset path wins over the custom path whenever both exist.
        if (asset == null && p.customLogoPath.isEmpty()) return null
        // For custom logos the cache key also holds logoShape and logoCrop, so changing either
        // produces a fresh decode instead of returning a bitmap shaped the old way.
        val key = asset ?: p.customLogoPath

        // 自定义logo的缓存键包含形状与裁切参数
        val cacheKey = if (asset == null) {
            "$key|${p.logoShape}|${p.logoCrop}"
        } else {
            key
        }
        
        // 缓存命中，直接返回
        brandBitmapCache[cacheKey]?.let { if (!it.isRecycled) return it }
        
        // A cached entry that has been recycled is ignored and decoded again, and the new result
        // overwrites it at the end. Brand assets are decoded at full size as ARGB_8888.
        var bmp: Bitmap? = try {
            if (asset != null) {
                App.appContext.assets.open(key).use { st ->
                    val opts = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    BitmapFactory.decodeStream(st, null, opts)
                }
            } else {
                // 自定义logo：检查文件是否存在，再按需降采样
                val file = File(key)
                // A missing file returns null straight away and caches nothing, so every later
                // call checks the file again.
                if (!file.exists()) {
                    DebugLog.log("LOGO", "自定义logo文件不存在: $key")
                    return null
                }
                val opts = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    // The first decodeFile, with inJustDecodeBounds set, only fills
                    // outWidth/outHeight without allocating pixels. A 0×0 result means the file
                    // could not be read as an image.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(key, opts)
                val w = opts.outWidth
                val h = opts.outHeight
                if (w > 0 && h > 0) {
                    // 采样率翻倍直到两边都不超过512px
                    val maxDim = 512
                    var sample = 1
                    // The sample size doubles until both sides fit 512. For 1500×900: at 1 the
                    // width 1500 is too big, at 2 it is 750, at 4 the sides are 375×225, so the
                    // file is decoded at quarter size.
                    while (w / sample > maxDim || h / sample > maxDim) sample *= 2
                    opts.inJustDecodeBounds = false
                    opts.inSampleSize = sample
                    BitmapFactory.decodeFile(key, opts)
                } else {
                    DebugLog.log("LOGO", "自定义logo解码失败(0x0): $key")
                    return null
                }
            }
        } catch (t: Throwable) {
            // Any throwable from opening or decoding, out-of-memory included, is logged and turned
            // into a null bitmap. The function then returns null below without caching.
            DebugLog.log("LOGO", "自定义logo解码异常 ${t.javaClass.simpleName}: ${t.message}")
            null
        }

        if (bmp == null) {
            if (asset == null) DebugLog.log("LOGO", "自定义logo解码结果为空（文件在，解码失败）")
            return null
        }

        // 按EXIF方向旋转自定义logo
        if (asset == null) {
            // Only the three rotation orientations are handled. Mirrored orientations, a missing
            // tag or an unreadable file all give 0, which leaves the bitmap as decoded.
            val deg = try {
                val exif = ExifInterface(key)
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (e: Throwable) { 0f }
            
            if (deg != 0f) {
                // The rotation goes through createBitmap with a rotation matrix. If it fails, or
                // returns the same object, the unrotated bitmap is kept. The source is recycled
                // only when a distinct rotated copy replaced it.
                val rotated = runCatching {
                    val m = Matrix().apply { postRotate(deg) }
                    Bitmap.createBitmap(bmp!!, 0, 0, bmp.width, bmp.height, m, true)
                }.getOrNull()
                if (rotated != null && rotated !== bmp) {
                    runCatching { bmp?.recycle() }
                    bmp = rotated
                }
            }
        }

        // 自定义logo按形状/裁切参数处理；品牌logo只做透明边裁切
        val isCustomLogo = asset == null && p.customLogoPath.isNotEmpty()
        // Brand logos always count as shape 0 with cropping on. Custom logos clamp logoShape to
        // 0..3, where 1 is a square crop, 2 keeps the shape with a trim, and 3 is a circle.
        val shape = if (isCustomLogo) p.logoShape.coerceIn(0, 3) else 0
        
        val needsCrop = if (isCustomLogo) p.logoCrop else true
        
        // Brand logos always enter this block because needsCrop is true for them. A custom logo
        // with shape 0 and cropping off is cached exactly as decoded.
        if (needsCrop || shape != 0) {
            try {
                val src = bmp
                if (src != null) {
                    val w = src.width; val h = src.height
                    val out = when (shape) {
                        // Shapes 1 and 3 first take the centred square: 300×200 gives size 200 at
                        // x = 50, y = 0. If the crop fails, the whole source is used.
                        1, 3 -> {
                            val size = minOf(w, h)
                            val x = (w - size) / 2; val y = (h - size) / 2
                            val sq = runCatching { Bitmap.createBitmap(src, x, y, size, size) }.getOrNull() ?: src
                            if (sq !== src) runCatching { src.recycle() }
                            // The circle is made by drawing an opaque disc and then drawing the
                            // square with SRC_IN, so only pixels inside the disc keep their
                            // colour.
                            if (shape == 3) {
                                val dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                                val c = Canvas(dst)
                                val p2 = Paint(Paint.ANTI_ALIAS_FLAG)
                                c.drawCircle(size / 2f, size / 2f, size / 2f, p2)
                                p2.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                                c.drawBitmap(sq, 0f, 0f, p2)
                                // The square intermediate is recycled once masked, because dst
                                // holds the result.
                                if (sq !== src && !sq.isRecycled) runCatching { sq.recycle() }
                                dst
                            } else sq
                        }
                        else -> {  // shape==2 或 crop时的内容裁切
                            // This branch covers shape 0 and shape 2. The transparent border is
                            // trimmed only when cropping is on. The source is recycled here only
                            // for shape 2 when trimming produced a new bitmap.
                            val to = if (needsCrop) trimTransparent(src) else src
                            if (shape == 2 && to !== src) runCatching { src.recycle() }
                            to
                        }
                    }
                    bmp = out
                }
            } catch (e: Throwable) {}
        }

        // Errors during shaping are swallowed, and bmp is reassigned only after out is fully
        // built. Whatever bitmap survives is cached under cacheKey and returned.
        bmp?.let { brandBitmapCache[cacheKey] = it }
        return bmp
    }

    // 裁掉四周完全透明的边
    private fun trimTransparent(bmp: Bitmap): Bitmap {
        // Finds the bounding box of all pixels whose alpha byte (ushr 24) is non-zero, reading the
        // whole bitmap into one int array. Example: on a 10×10 bitmap with visible pixels at x
        // 2..7 and y 3..5, the result is a 6×3 crop at (2,3). The input is returned unchanged when
        // it is 2 px or smaller on a side, fully transparent, only one row or column wide in
        // content, or already tight.
        val w = bmp.width; val h = bmp.height
        if (w <= 2 || h <= 2) return bmp
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                if (px[row + x] ushr 24 != 0) {
                    if (x < l) l = x
                    if (x > r) r = x
                    if (y < t) t = y
                    if (y > b) b = y
                }
            }
        }
        if (r <= l || b <= t) return bmp
        val nw = r - l + 1; val nh = b - t + 1
        if (nw == w && nh == h) return bmp
        return try { Bitmap.createBitmap(bmp, l, t, nw, nh) } catch (e: Throwable) { bmp }
    }

    // 自定义logo诊断：返回解码结果描述
    fun debugSelfTestLogo(): String {
        // The whole logo cache is cleared, recycling every entry, so the decode below always runs
        // fresh. When logoBrand points at a valid asset, that asset is loaded instead of the
        // custom file, even though the checks above are about the custom path.
        val p = EditorState.params
        if (p.customLogoPath.isEmpty()) return "未设置自定义logo路径"
        val file = File(p.customLogoPath)
        if (!file.exists()) return "文件不存在: ${p.customLogoPath}"
        clearBrandCache()
        // 强制重新解码（失败原因记录在 LOGO 日志）
        val asset = if (p.logoBrand in EditorState.BRAND_ASSETS.indices) EditorState.BRAND_ASSETS[p.logoBrand] else null
        val bmp = loadBrandBitmap(p, asset)
        return if (bmp != null) "OK ${bmp.width}x${bmp.height}" else "解码/形状失败（见 LOGO 日志）"
    }

    /**
     * Every cached bitmap is recycled before the map is emptied. Any bitmap returned earlier by
     * loadBrandBitmap becomes unusable.
     */
    fun clearBrandCache() {
        brandBitmapCache.values.forEach { runCatching { if (!it.isRecycled) it.recycle() } }
        brandBitmapCache.clear()
    }

    /**
     * The last fallback for both font modes: the platform's sans-serif family in the requested
     * style.
     */
    private fun fallbackTypeface(bold: Boolean): Typeface =
        Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)

    private const val BUILTIN_FONT_REGULAR = "fonts/NotoSansSC-Regular.otf"
    private const val BUILTIN_FONT_BOLD = "fonts/NotoSansSC-Bold.otf"

    /**
     * These are filled once by builtinTypeface. Their volatile reads allow the lock-free check on
     * builtinResolved.
     */
    @Volatile private var builtinTypefaceNormal: Typeface? = null
    @Volatile private var builtinTypefaceBold: Typeface? = null
    @Volatile private var builtinResolved = false

    // 内置 Noto Sans SC 字体；assets 加载失败时回落 sans-serif。
    private fun builtinTypeface(bold: Boolean): Typeface {
        // Double-checked locking on the object. Loading is tried once per process, even if the app
        // context or the assets are unavailable, after which both fields may stay null and every
        // call uses fallbackTypeface.
        if (!builtinResolved) synchronized(this) {
            if (!builtinResolved) {
                val ctx = runCatching { App.appContext }.getOrNull()
                if (ctx != null) {
                    builtinTypefaceNormal = runCatching { Typeface.createFromAsset(ctx.assets, BUILTIN_FONT_REGULAR) }.getOrNull()
                    // If the bold asset fails, a synthesized bold is derived from the regular
                    // face. If that fails too, bold requests use the fallback.
                    builtinTypefaceBold = runCatching { Typeface.createFromAsset(ctx.assets, BUILTIN_FONT_BOLD) }.getOrNull()
                        ?: builtinTypefaceNormal?.let { runCatching { Typeface.create(it, Typeface.BOLD) }.getOrNull() }
                }
                builtinResolved = true
            }
        }
        val t = if (bold) builtinTypefaceBold else builtinTypefaceNormal
        if (t != null) {
            lastResolvedTypefaceName = if (bold) "内置中文字体(Noto Sans SC)-bold" else "内置中文字体(Noto Sans SC)-regular"
            return t
        }
        lastResolvedTypefaceName = "sans-serif(内置字体不可用，已回退)-${if (bold) "bold" else "regular"}"
        return fallbackTypeface(bold)
    }

    // *** 系统字体：按 weight=400 解析 sans-serif 族底层文件 ***
    @Volatile private var systemTypefaceResolved = false
    /**
     * Resolved once by resolveTypeface under the object lock. systemFontFile stays empty when
     * fonts.xml parsing found nothing.
     */
    @Volatile private var systemTypefaceNormal: Typeface? = null
    @Volatile private var systemTypefaceBold: Typeface? = null
    @Volatile private var systemFontFile: String = ""

    // 从 fonts.xml 中按 sans-serif 族的 weight=400 解析字体文件名（不硬编码文件名）。
    // 解析失败返回空串，由调用方走通用 sans-serif 回退。
    private fun findSystemSansFontFile(): String {
        // Reads the two config paths in order. In each file it collects every <font> entry from
        // every family whose tag has name="sans-serif". It picks the first non-italic entry of
        // weight 400 (an entry without a weight attribute counts as 400), then any non-italic
        // entry, then the first entry. A relative file name is resolved under /system/fonts. The
        // first pick that exists on disk is returned; if none exists the result is empty.
        val famRegex = Regex("<family[^>]*name=\"sans-serif\"[^>]*>(.*?)</family>", RegexOption.DOT_MATCHES_ALL)
        val fontRegex = Regex("<font([^>]*)>([^<]+)</font>")
        val weightRegex = Regex("weight=\"(\\d+)\"")
        for (cfg in listOf("/system/etc/fonts.xml", "/system/fonts/fonts.xml")) {
            val xml = runCatching { File(cfg).readText() }.getOrNull() ?: continue
            val fam = famRegex.findAll(xml).toList()
            if (fam.isEmpty()) continue
            // Entries are (attribute text, file name) pairs. The regex needs the file name to be
            // plain text between the tags, so entries with nested elements are not matched.
            val fonts = fam.flatMap { f -> fontRegex.findAll(f.groupValues[1]).map { Pair(it.groupValues[1], it.groupValues[2]) }.toList() }
            if (fonts.isEmpty()) continue
            fun weightOf(a: String): Int = weightRegex.find(a)?.groupValues?.get(1)?.toIntOrNull() ?: 400
            val pick = fonts.firstOrNull { (a, _) -> !a.contains("style=\"italic\"") && weightOf(a) == 400 }
                ?: fonts.firstOrNull { (a, _) -> !a.contains("style=\"italic\"") }
                ?: fonts.first()
            val file = pick.second
            val abs = if (file.startsWith("/")) file else "/system/fonts/$file"
            if (runCatching { File(abs).exists() }.getOrDefault(false)) return abs
        }
        return ""
    }

    @Volatile private var lastResolvedTypefaceName = "未解析"

    /**
     * Uses the cached file path, or parses again when it is empty, then derives the style from
     * that file with Typeface.create. Without a file it tries the default typeface and then the
     * "sans-serif" family, returning null only if every attempt throws.
     */
    private fun systemTypeface(bold: Boolean): Typeface? {
        val style = if (bold) Typeface.BOLD else Typeface.NORMAL
        // 优先用解析出的系统 sans-serif 文件，再按 style 派生字重。
        val fontFile = if (systemFontFile.isEmpty()) findSystemSansFontFile() else systemFontFile
        if (fontFile.isNotEmpty()) {
            val base = runCatching { Typeface.createFromFile(fontFile) }.getOrNull()
            if (base != null) return runCatching { Typeface.create(base, style) }.getOrDefault(base)
        }
        // 没找到系统字体文件，用Typeface.DEFAULT（system default per weight）
        return runCatching { Typeface.create(Typeface.DEFAULT, style) }.getOrNull()
            ?: runCatching { Typeface.create("sans-serif", style) }.getOrNull()
    }

    /**
     * Mode 1 selects the system sans-serif. Every other value uses the bundled font assets. Both
     * branches record a readable name in lastResolvedTypefaceName for diagnostics.
     */
    fun resolveTypeface(mode: Int, bold: Boolean): Typeface {
        if (mode != FONT_MODE_SYSTEM) return builtinTypeface(bold)
        if (!systemTypefaceResolved) synchronized(this) { if (!systemTypefaceResolved) {
            // 解析系统当前 sans-serif 族的底层字体文件
            systemFontFile = runCatching { findSystemSansFontFile() }.getOrDefault("")
            // systemFontFile is assigned first so that both systemTypeface calls reuse it. When it
            // is empty, each of them runs the fonts.xml parse again.
            systemTypefaceNormal = systemTypeface(false)
            systemTypefaceBold = systemTypeface(true)
            systemTypefaceResolved = true
        } }
        val t = if (bold) systemTypefaceBold else systemTypefaceNormal
        if (t != null) lastResolvedTypefaceName = "系统字体(${if (systemFontFile.isEmpty()) "系统默认族" else systemFontFile.substringAfterLast('/')})${if (bold) "-bold" else "-regular"}"
        if (t == null) { lastResolvedTypefaceName = "sans-serif(系统字体不可用，已回退)-${if (bold) "bold" else "regular"}"; return fallbackTypeface(bold) }
        return t
    }

    fun getLastResolvedTypefaceName(): String = lastResolvedTypefaceName

    /**
     * Turns a percentage into an alpha byte with an extra multiplier, clamped to 0..255. Example:
     * alpha(50, 0.8f) = 0.5 × 255 × 0.8 = 102.
     */
    private fun alpha(pct: Int, scale: Float = 1f): Int = (pct / 100f * 255f * scale).toInt().coerceIn(0, 255)

    /**
     * Keeps the RGB channels and scales only the existing alpha. A colour with alpha 200 and scale
     * 0.5 gets alpha 100.
     */
    private fun modulateColorAlpha(color: Int, scale: Float): Int =
        Color.argb(
            (Color.alpha(color) * scale).toInt().coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )

    private fun modulateOpacity(alpha: Int, scale: Float): Int = (alpha * scale).toInt().coerceIn(0, 255)

    /**
     * Shapes 1 and 2 use half the short side (capsule or oval), shape 3 uses square corners, and
     * any other shape takes cornerPct of half the height. Example: 300×80 with cornerPct 50 gives
     * 0.5 × 40 = 20. The result is always clamped to half the short side.
     */
    private fun glassRadius(p: EditorState.Params, w: Float, h: Float): Float = when (p.shape) {
        EditorState.SHAPE_CAPSULE -> min(w, h) / 2f
        EditorState.SHAPE_ELLIPSE -> min(w, h) / 2f
        EditorState.SHAPE_RECT -> 0f
        else -> (p.cornerPct.coerceIn(0, 100) / 100f) * (h / 2f)
    }.coerceIn(0f, min(w, h) / 2f)

    /**
     * The badge reserves logo space unless logoStyle is 2 and no brand is chosen (logoBrand -1).
     */
    private fun hasLogo(p: EditorState.Params) = p.logoStyle != EditorState.LOGO_NONE || p.logoBrand != EditorState.BRAND_NONE

    /**
     * The aspect ratio comes from the actually decoded (and possibly trimmed or shaped) logo,
     * clamped to 0.5..6. A 400×100 logo gives 4. A logoBrand outside the asset range that is not
     * -1 falls through to the custom path.
     */
    private fun logoAspect(p: EditorState.Params): Float {
        if (p.logoBrand == EditorState.BRAND_NONE && p.customLogoPath.isEmpty()) return 1f
        val brandCount = EditorState.BRAND_ASSETS.size
        val asset = if (p.logoBrand in 0 until brandCount) EditorState.BRAND_ASSETS[p.logoBrand] else null
        val bmp = loadBrandBitmap(p, asset) ?: return 1f
        return if (bmp.width > 0 && bmp.height > 0) (bmp.width.toFloat() / bmp.height).coerceIn(0.5f, 6f) else 1f
    }

    /**
     * Splits at the first space after trimming: "A B C" gives ("A", "B C"). Without a space, the
     * whole text is the first part and the second is empty.
     */
    private fun splitDateText(s: String): Pair<String, String> {
        val t = s.trim()
        if (t.isEmpty()) return "" to ""
        val i = t.indexOf(' ')
        if (i <= 0) return t to ""
        return t.substring(0, i) to t.substring(i + 1)
    }

    /**
     * Computes the badge's natural size in canvas pixels. Text sizes are sp × density × sUnit. sc
     * scales padding and gap, and extend widens horizontal padding (or the flexible gap in layout
     * 3). It leaves the Ctx text paints at the measured sizes and colour. Each layoutMode branch
     * must match the geometry drawContent uses for the same mode, or text will overflow the glass.
     */
    private fun measure(c: Ctx, p: EditorState.Params, density: Float, sUnit: Float, sc: Float = 1f, extend: Float = 1f): Ui {
        val ts = p.titleSp * density * sUnit
        val ss = p.subSp * density * sUnit
        val pxu = density * sUnit
        // With the default sc = 1 the padding factor (0.5 + 0.5 × sc) is 1. The clamp caps padding
        // at 2000 units, since extend can reach 60.
        var padH = (p.padHDp * density * sUnit * (0.5f + 0.5f * sc) * extend).coerceIn(0f, pxu * 2000f)
        var padV = (p.padVDp * density * sUnit * (0.5f + 0.5f * sc)).coerceIn(0f, pxu * 2000f)

        c.titlePaint.textSize = ts; c.subPaint.textSize = ss
        c.titlePaint.color = p.textColor; c.subPaint.color = p.textColor

        val tw = if (p.model.isNotEmpty()) c.titlePaint.measureText(p.model) else 0f
        val cw = if (p.modelCode.isNotEmpty()) c.subPaint.measureText(p.modelCode) else 0f
        val dw = if (p.dateText.isNotEmpty()) c.subPaint.measureText(p.dateText) else 0f

        // The gap is 5 units. It separates logo, divider and text columns in every layout.
        val gap = 5f * density * sUnit * sc
        val titleH = ts * 1.22f
        val subH = ss * 1.25f

        // Each present sub-line (code, date) adds a 0.3 × ss gap and a 1.25 × ss line. With ts =
        // 20, ss = 12 and both lines present, subBlockH = 24.4 + 2 × (3.6 + 15) = 61.6.
        val lines = (if (cw > 0) 1 else 0) + (if (dw > 0) 1 else 0)
        val subBlockH = titleH + (if (lines > 0) ss * 0.3f * lines + subH * lines else 0f)
        val contentW = maxOf(tw, cw, dw)

        val aspect = if (hasLogo(p)) logoAspect(p) else 1f
        val innerW: Float
        val innerH: Float

        when (p.layoutMode) {
            // Layout 1 is one row: a logo slot 1.5 title-sizes high, scaled by the logo aspect
            // plus two gaps, then the title. Its height is 1.35 × the tallest item.
            EditorState.LAYOUT_SINGLE -> {
                val logoCh = p.titleSp * density * sUnit * 1.5f
                val logoAdv = if (hasLogo(p)) logoCh * aspect + 2f * gap else 0f
                innerW = logoAdv + tw
                innerH = maxOf(ts, ss, if (hasLogo(p)) logoCh else 0f) * 1.35f
            }
            // Layout 2 is the text stack alone, with no logo space.
            EditorState.LAYOUT_STACK -> {
                innerW = contentW; innerH = subBlockH
            }
            // Layout 4: the model sits on the left, and logo, divider and date/time sit on the
            // right. Only the flexible gap between the two ends depends on extend, so the height
            // stays fixed while the width stretches.
            EditorState.LAYOUT_SPLIT -> {
                // === 排版4"双端锚定" ===
                // 左：型号；右：logo + 竖分隔条 + 日期/时间两行。
                // 两端之间的弹性间距随 extend 拉伸，高度不随 extend 变化。
                padH = p.padHDp * density * sUnit * 0.3f
                // padH here ignores sc and extend. Because gap × 0.5 × 2 equals gap, flexGap is
                // gap × extend with a floor of 0.2 × gap, and renderInner relies on this to
                // convert extra width into extend.
                val flexGap = gap * 0.5f * 2f * extend.coerceAtLeast(0.2f)   // 两端空隙随拉伸推大
                // Text in this layout is measured at 0.38 × the title size and 0.3 × the sub size.
                // Both paints are restored to full size afterwards because later branches and
                // drawContent expect that.
                val tsS = ts * 0.38f
                val ssS = ss * 0.3f
                c.titlePaint.textSize = tsS
                val tw4 = if (p.model.isNotEmpty()) c.titlePaint.measureText(p.model) else 0f
                c.titlePaint.textSize = ts
                c.subPaint.textSize = ssS
                val (datePart, timePart) = splitDateText(p.dateText)
                val datePartW = if (datePart.isNotEmpty()) c.subPaint.measureText(datePart) else 0f
                val timePartW = if (timePart.isNotEmpty()) c.subPaint.measureText(timePart) else 0f
                c.subPaint.textSize = ss
                val timeBlockW = maxOf(datePartW, timePartW)
                val logoGap = gap * 0.5f
                val logoCh = p.titleSp * density * sUnit * 0.38f * 1.2f    // 基准 logo 尺寸
                val divW = maxOf(pxu * 1.5f, 2.2f * density * sUnit)       // 竖向分隔条宽度
                var rightW = timeBlockW
                if (hasLogo(p)) {                                           // logo + 分隔条
                    // A wide logo is capped at 2.6 times its height. Logo gaps come before and
                    // after both the logo and the divider.
                    val logoSlot = minOf(logoCh * aspect, logoCh * 2.6f)   // logo 宽度按宽高比，上限为 2.6 倍高
                    rightW += logoGap * 2f + logoSlot + divW + logoGap * 2f
                }
                innerW = tw4 + flexGap + rightW
                // Height comes from the small title, the two small sub-lines or the logo,
                // whichever is largest, plus 35% headroom.
                innerH = maxOf(tsS, ssS * 2f, if (hasLogo(p)) logoCh else 0f) * 1.35f
            }
            else -> {
                // The remaining layouts size the logo at 1.65 × the title size. logoAlign 2 shows
                // only the logo, 1 puts it after a divider to the right of the text stack, and
                // anything else uses the three-column layout.
                val logoCh = p.titleSp * density * sUnit * 1.65f
                val logoAdv = if (hasLogo(p)) logoCh * aspect + gap * 2f else 0f
                if (p.logoAlign == 2 && hasLogo(p)) { innerW = logoAdv; innerH = maxOf(logoCh, subBlockH) }
                else if (p.logoAlign == 1 && hasLogo(p)) {
                    // The divider width grows with extend up to 4, at least one unit, plus a gap on
                    // each side.
                    val lw = maxOf(pxu, density * 1.4f * sUnit * minOf(extend, 4f)) + 2f * gap
                    innerW = contentW + lw + logoAdv; innerH = maxOf(logoCh, subBlockH)
                } else {
                    // Three columns: model and code on the left, then the logo, then a divider,
                    // then date and time on two lines on the right. The divider is only counted
                    // when a logo is present.
                    val parts = splitDateText(p.dateText)
                    val dW = if (parts.first.isNotEmpty()) c.subPaint.measureText(parts.first) else 0f
                    val tW2 = if (parts.second.isNotEmpty()) c.subPaint.measureText(parts.second) else 0f
                    val timeW = maxOf(dW, tW2)
                    val leftW = maxOf(tw, cw)
                    val lw = if (logoAdv > 0f) maxOf(pxu, 1.4f * density * sUnit * minOf(extend, 4f)) + gap * 2f else 0f
                    innerW = leftW + gap * 2f + logoAdv + lw + timeW
                    val leftH = titleH + (if (cw > 0) ss * 0.3f + subH else 0f)
                    val rightH = ss * 0.3f + subH * 2f
                    innerH = maxOf(leftH, rightH, if (logoAdv > 0f) logoCh else 0f) * 1.35f
                }
            }
        }

        // Padding is added on both sides of each axis.
        return Ui(innerW + padH * 2f, innerH + padV * 2f, ts, ss, padH, padV, sUnit, gap, extend)
    }

    /**
     * The public entry point. A throwable anywhere in rendering falls back to drawing the photo
     * alone into photoDst. maskOnly draws only a grey-to-white badge mask, skipGlassBody omits the
     * glass, shadow and text shadows, and skipBackground omits the photo.
     */
    fun render(canvas: Canvas, photo: Bitmap, photoDst: RectF, p: EditorState.Params,
               density: Float, unit: Float, cache: BlurCache?, maxBlurEdge: Int,
               photoPreRotated: Boolean = false, maskOnly: Boolean = false,
               skipGlassBody: Boolean = false, lite: Boolean = false,
               skipBackground: Boolean = false, photoScaleX: Float = -1f, photoScaleY: Float = -1f) {
        // The thread's Ctx is fetched before copying, so a font-mode change also replaces the
        // paints used for this frame.
        val c = ctx()    // 内部使用线程私有副本
        try {
            c.renderParams.copyFrom(p)
            renderInner(c, canvas, photo, photoDst, c.renderParams, density, unit, cache, maxBlurEdge,
                photoPreRotated, maskOnly, skipGlassBody, lite, skipBackground, photoScaleX, photoScaleY)
        } catch (t: Throwable) {
            runCatching { canvas.drawBitmap(photo, null, photoDst, c.bmpPaint) }
        }
    }

    /**
     * renderInner does the actual drawing. Its p is the thread's private copy, so blanking
     * model/dateText here never reaches the editor's live params.
     */
    private fun renderInner(c: Ctx, canvas: Canvas, photo: Bitmap, photoDst: RectF,
               p: EditorState.Params, density: Float, unit: Float,
               cache: BlurCache?, maxBlurEdge: Int,
               photoPreRotated: Boolean = false, maskOnly: Boolean = false,
               skipGlassBody: Boolean = false, lite: Boolean = false,
               skipBackground: Boolean = false, photoScaleX: Float = -1f, photoScaleY: Float = -1f) {
        // The original strings are kept so the finally block can restore them after hidden fields
        // were blanked for measuring and drawing.
        val savedModel = p.model
        val savedDateText = p.dateText

        try {
            // A destination of 2 px or less, or a recycled photo, draws nothing. The finally block
            // still restores the fields.
            if (photoDst.width() <= 2f || photoDst.height() <= 2f || photo.isRecycled) return
            c.bmpPaint.alpha = 255

            // Hidden fields are set to empty strings, so measure and drawContent drop their lines
            // and widths automatically.
            if (!p.showDevice) p.model = ""
            if (!p.showTime) p.dateText = "" else {
                p.dateText = c.displayDate(p.dateText, EditorState.liveSeconds)
            }

            if (!EditorState.isExporting) {
                DebugLog.throttleLog(
                    "RENDER",
                    "渲染 lite=$lite mode=${p.layoutMode} rot=${p.rotation} model=\"${p.model}\" code=\"${p.modelCode}\" date=\"${p.dateText}\" showDev=${p.showDevice} showTime=${p.showTime} live=${EditorState.liveSeconds} dst=${photoDst.width().toInt()}x${photoDst.height().toInt()}",
                    400L
                )
            }

            // The rotation is normalised into 0..359, so -90 becomes 270.
            val rot = ((EditorState.photoRotation % 360) + 360) % 360
            if (!maskOnly && !skipBackground) {
                // A pre-rotated photo, or rotation 0, is stretched straight into photoDst without
                // changing it.
                if (photoPreRotated) {
                    canvas.drawBitmap(photo, null, photoDst, c.bmpPaint)
                } else if (rot == 0) {
                    canvas.drawBitmap(photo, null, photoDst, c.bmpPaint)
                } else {
                    // Fits the rotated photo inside photoDst while keeping its aspect, and shrinks
                    // photoDst to the fitted area. photoDst is the caller's RectF, so the caller
                    // sees the change. Example: 4000×3000 at 90° into 1000×1000 gives rw = 3000,
                    // rh = 4000, s = 0.25, and photoDst becomes 750×1000 centred.
                    val pw = photo.width
                    val ph = photo.height
                    val rw = if (rot % 180 != 0) ph else pw
                    val rh = if (rot % 180 != 0) pw else ph
                    val cx0 = photoDst.centerX()
                    val cy0 = photoDst.centerY()
                    val availW = photoDst.width()
                    val availH = photoDst.height()
                    val s = minOf(availW / rw, availH / rh)
                    val dw = rw * s
                    val dh = rh * s
                    photoDst.set(cx0 - dw/2f, cy0 - dh/2f, cx0 + dw/2f, cy0 + dh/2f)
                    
                    // 画布旋转后绘制，90/270度时原图显示宽高互换
                    val srcDrawW = if (rot % 180 != 0) dh else dw
                    // The bitmap is drawn unrotated into a rect with sides swapped (1000×750 in
                    // the example), then the canvas rotation about the centre turns it into the
                    // fitted 750×1000 area.
                    val srcDrawH = if (rot % 180 != 0) dw else dh
                    val srcDrawRect = RectF(cx0 - srcDrawW/2f, cy0 - srcDrawH/2f, cx0 + srcDrawW/2f, cy0 + srcDrawH/2f)
                    
                    // save/restore keeps the rotation from leaking into the badge drawing that
                    // follows.
                    canvas.save()
                    canvas.rotate(rot.toFloat(), cx0, cy0)
                    canvas.drawBitmap(photo, null, srcDrawRect, c.bmpPaint)
                    canvas.restore()
                }
            }

            // The scale factor scales both the size unit and the target length. The opacity
            // multiplier is applied to the alpha of every badge element.
            val scaleFactor = WatermarkScale.factor(p.scalePct)
            val contentAlphaScale = WatermarkScale.opacityMultiplier(scaleFactor)
            val sUnit = unit * scaleFactor
            // The desired badge width is a fraction of the photo width. The floor of 0.01 keeps
            // the target from ever being zero.
            val target = photoDst.width() * p.wmLengthPct.coerceAtLeast(0.01f) * scaleFactor
            // The first measurement uses extend 1. A zero width means nothing measurable, so
            // nothing is drawn.
            var ui = measure(c, p, density, sUnit)
            if (ui.w <= 0f) return
            // extend：按目标长度拉伸
            var extend = 1f
            if (p.layoutMode == EditorState.LAYOUT_SPLIT) {
                // 排版4：按 wmLengthPct 在自然宽度与满版宽度之间线性插值，
                // 多出的宽度换算为两端弹性间距的 extend。
                val naturalW = ui.w
                // In layout 4 the badge can grow to 99% of the photo width at the current scale.
                val maxW = photoDst.width() * 0.99f * scaleFactor
                val len = p.wmLengthPct.coerceIn(0f, 1f)
                // The width is interpolated linearly between the natural width and the maximum.
                // With naturalW 300, maxW 990 and len 0.5, the target is 645.
                val targetW4 = naturalW + (maxW - naturalW) * len
                if (len > 0.001f && naturalW > 0f) {
                    val flexBase = 5f * density * sUnit
                    // flexBase equals the gap used in measure, so extend − 1 extra gaps add
                    // exactly targetW4 − naturalW. With 345 px extra and flexBase 10, extend =
                    // 35.5.
                    extend = ((targetW4 - naturalW) / flexBase + 1f).coerceAtLeast(0.2f)
                    ui = measure(c, p, density, sUnit, extend = extend)
                }
            } else if (ui.w < target) {
                // 先按比例估算 extend，宽度仍不足时按实际宽度再修正一次
                extend = (target / ui.w).coerceIn(1f, 30f)
                // Other layouts grow only their padding and divider with extend, so a proportional
                // first guess falls short. Example: width 200, target 400 gives extend 2.
                ui = measure(c, p, density, sUnit, extend = extend)
                if (ui.w < target && ui.w > 0f) {
                    // A second, corrected guess: if the first re-measure gave 300, extend = 2 ×
                    // 400 / 300 ≈ 2.67. The clamp is looser here (60) than for the first guess
                    // (30).
                    extend = (extend * target / ui.w).coerceIn(1f, 60f)
                    ui = measure(c, p, density, sUnit, extend = extend)
                }
            } else if (ui.w > target && p.wmLengthPct < 0.999f) {
                extend = (target / ui.w).coerceIn(0.2f, 1f)
                ui = measure(c, p, density, sUnit, extend = extend)
            }
            // 排版4：高超照片 96% 或宽超 99% 时整体缩小。
            // 其它排版：宽超 96% 或高超 96% 缩。
            val vOver = ui.h > photoDst.height() * 0.96f
            // Layout 4 allows up to 99% of the width and other layouts 96%, and both allow 96% of
            // the height. Overflow is handled by shrinking the whole unit rather than by changing
            // extend.
            val hOver = ui.w > photoDst.width() * 0.99f
            val over = if (p.layoutMode == EditorState.LAYOUT_SPLIT) vOver || hOver else ui.w > photoDst.width() * 0.96f || vOver
            if (over) {
                // k is the tighter of the two ratios. A 500 px high badge on a 400 px photo gives
                // k = 384 / 500 = 0.768. Re-measuring with sUnit × k scales text, padding and logo
                // together, while extend stays as it was.
                val k = if (p.layoutMode == EditorState.LAYOUT_SPLIT) {
                    minOf(photoDst.height() * 0.96f / ui.h, photoDst.width() * 0.99f / ui.w)
                } else {
                    minOf(photoDst.width() * 0.96f / ui.w, photoDst.height() * 0.96f / ui.h)
                }
                ui = measure(c, p, density, sUnit * k, extend = extend)
            }

            // --- 位置限制：水印不超出照片 ---
            var cx = photoDst.left + p.relX.coerceIn(0f, 1f) * photoDst.width()
            // The anchor is the badge centre, placed by relX/relY as fractions of the photo, each
            // clamped to 0..1.
            var cy = photoDst.top + p.relY.coerceIn(0f, 1f) * photoDst.height()
            
            // The rotated badge's axis-aligned size is w·|cos| + h·|sin| by h·|cos| + w·|sin|. A
            // 200×60 badge at 90° occupies 60×200.
            val wmRot = (((p.rotation % 360) + 360) % 360).toFloat()
            val angleRad = Math.toRadians(wmRot.toDouble())
            val absC = Math.abs(cos(angleRad)).toFloat()
            val absS = Math.abs(sin(angleRad)).toFloat()
            val aabbW = ui.w * absC + ui.h * absS
            val aabbH = ui.w * absS + ui.h * absC

            // The centre is clamped so the rotated bounds stay inside the photo. A badge larger
            // than the photo along an axis is centred on that axis instead.
            if (aabbW <= photoDst.width()) {
                cx = cx.coerceIn(photoDst.left + aabbW / 2f, photoDst.right - aabbW / 2f)
            } else {
                cx = photoDst.centerX()
            }
            if (aabbH <= photoDst.height()) {
                cy = cy.coerceIn(photoDst.top + aabbH / 2f, photoDst.bottom - aabbH / 2f)
            } else {
                cy = photoDst.centerY()
            }

            // 水印矩形（未旋转）
            val atL = cx - ui.w / 2f
            // The unrotated badge rect lives in Ctx. Rotation is applied to the path and canvas
            // around (cx, cy), never to this rect.
            val atT = cy - ui.h / 2f
            val atR = cx + ui.w / 2f
            val atB = cy + ui.h / 2f
            val dr = c.wmRect.apply { set(atL, atT, atR, atB) }
            // A copy goes to the thread's lastWatermarkRect, which callers can read after
            // rendering.
            lastWatermarkRect.set(dr)

            // 背景取样区：旋转后水印的外接矩形。
            val sampleRect = RectF(cx - aabbW/2f, cy - aabbH/2f, cx + aabbW/2f, cy + aabbH/2f)

            // The outline is built in unrotated coordinates with half the height as the corner
            // reference, then rotated about the badge centre. sampleRect, the rotated bounds, is
            // what the blur samples and what the mask gradient spans.
            buildShape(c.path, p, dr, ui.h / 2f)
            if (wmRot != 0f) {
                c.path.transform(Matrix().apply { setRotate(wmRot, cx, cy) })
            }

            // --- 阴影 ---
            if (p.shadow > 0 && p.opacity > 0 && !skipGlassBody) {
                // The shadow is drawn outside the shape only (clipOutPath), so the glass, which
                // may be translucent, never shows a black fill beneath it.
                c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.style = Paint.Style.FILL
                c.fillPaint.color = Color.BLACK
                val shadowStrength = p.shadow.coerceIn(0, 100) / 100f
                // The shadow alpha combines the shadow percentage with 48% of the opacity and the
                // content multiplier. Shadow 50 at full opacity gives 0.5 × 255 × 0.48 = 61.
                val shadowA = alpha(p.shadow, (p.opacity.coerceIn(0,100) * 0.48f) / 100f * contentAlphaScale)
                val lightDeg = if (p.hlAngle.isFinite()) p.hlAngle else 45f
                val rad = lightDeg * Math.PI / 180.0
                // The soft shadow is offset 3.5%–13.5% of the height along the highlight angle, or
                // 45° when that angle is not finite. Its blur radius grows from 10% to 26% of the
                // height.
                val offsetX = ui.h * (0.035f + 0.10f * shadowStrength)
                canvas.save()
                // Clipping here relies on API 26's Canvas.clipOutPath. The restore below removes
                // the clip before the glass is drawn.
                canvas.clipOutPath(c.path)
                c.fillPaint.setShadowLayer(
                    ui.h * (0.10f + 0.16f * shadowStrength),
                    (offsetX * cos(rad)).toFloat(),
                    (offsetX * sin(rad)).toFloat(),
                    Color.argb(shadowA, 0, 0, 0)
                )
                canvas.drawPath(c.path, c.fillPaint)
                // A second, tight contact shadow sits just below the shape at 45% of the main
                // alpha.
                c.fillPaint.setShadowLayer(
                    ui.h * 0.035f,
                    0f, ui.h * 0.018f,
                    Color.argb((shadowA * 0.45f).toInt(), 0, 0, 0)
                )
                canvas.drawPath(c.path, c.fillPaint)
                c.fillPaint.clearShadowLayer()
                canvas.restore()
            }

            // Mask mode fills the shape with a vertical dark-grey-to-white gradient across the
            // rotated bounds and stops. Glass, border and text are skipped, and the photo was not
            // drawn either.
            if (maskOnly) {
                c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.style = Paint.Style.FILL
                c.fillPaint.shader = LinearGradient(0f, sampleRect.top, 0f, sampleRect.bottom, Color.argb(255, 46, 46, 46), Color.WHITE, Shader.TileMode.CLAMP)
                canvas.drawPath(c.path, c.fillPaint)
                c.fillPaint.shader = null
                return
            }

            // When skipGlassBody is set, only the border and text are drawn over the photo.
            if (!skipGlassBody) {
                // Without a caller cache a temporary BlurCache is used and reset right after
                // drawing, freeing its bitmaps each frame.
                val localCache = if (cache == null) BlurCache() else null
                val bc = cache ?: localCache
                val rPx = glassRadius(p, ui.w, ui.h)
                val tGlass0 = System.currentTimeMillis()
                // The returned bitmap covers bc.patch, the badge bounds plus a feather margin. A
                // pre-rotated photo passes rotation 0 because its pixels are already upright.
                val glassBmp = bc!!.obtain(photo, photoDst, sampleRect, p, rPx, density, sUnit, maxBlurEdge,
                    rotation = wmRot,
                    localW = dr.width(), localH = dr.height(),
                    photoRotation = if (photoPreRotated) 0 else rot,
                    photoScaleX = photoScaleX, photoScaleY = photoScaleY)
                val glassCost = System.currentTimeMillis() - tGlass0
                if (glassCost > 120L) {
                    DebugLog.throttleLog("RENDER", "玻璃合成耗时=${glassCost}ms lite=$lite edge=$maxBlurEdge", 1000L)
                }
                // The glass bitmap is stretched into the patch at the badge opacity. If compose
                // produced nothing, a faint white fill of the shape stands in for it.
                if (glassBmp != null && !glassBmp.isRecycled) {
                    c.glassPaint.alpha = alpha(p.opacity, contentAlphaScale)
                    canvas.drawBitmap(glassBmp, null, bc.patch, c.glassPaint)
                } else {
                    c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.style = Paint.Style.FILL
                    c.fillPaint.color = Color.argb(modulateOpacity(28, contentAlphaScale), 255, 255, 255)
                    canvas.drawPath(c.path, c.fillPaint)
                }
                localCache?.reset()
            }

            // 外圈描边
            if (p.borderWidth > 0.01f && p.borderAlpha > 0) {
                // The border is a white stroke along the same rotated path, at least 0.5 units
                // wide. borderAlpha is already a byte value (0..255), not a percentage.
                c.strokePaint.reset(); c.strokePaint.isAntiAlias = true; c.strokePaint.style = Paint.Style.STROKE
                c.strokePaint.strokeWidth = (p.borderWidth * density * sUnit).coerceAtLeast(0.5f * density * sUnit)
                c.strokePaint.color = Color.argb(modulateOpacity(p.borderAlpha.coerceIn(0, 255), contentAlphaScale), 255, 255, 255)
                canvas.drawPath(c.path, c.strokePaint)
            }

            // --- 文字和Logo随水印旋转 ---
            canvas.save()
            // drawContent lays out in unrotated wmRect coordinates, so the canvas is rotated about
            // the same centre as the path to keep text aligned with the glass.
            if (wmRot != 0f) canvas.rotate(wmRot, cx, cy)
            drawContent(c, canvas, p, ui, density, skipGlassBody)
            canvas.restore()
        } finally {
            p.model = savedModel
            p.dateText = savedDateText
        }
    }

    /**
     * Shape 2 is an oval and shape 3 a plain rectangle. Otherwise the radius is half the short
     * side for shape 1, or cornerPct of crPx. Example: 300×80, crPx 40, cornerPct 50 gives rr =
     * 20, drawn with smoothRoundRect.
     */
    private fun buildShape(out: Path, p: EditorState.Params, r: RectF, crPx: Float) {
        out.reset()
        when (p.shape) {
            EditorState.SHAPE_ELLIPSE -> out.addOval(r, Path.Direction.CW)
            EditorState.SHAPE_RECT -> out.addRect(r, Path.Direction.CW)
            else -> {
                val rr = (if (p.shape == EditorState.SHAPE_CAPSULE) min(r.width(), r.height()) / 2f
                          else (p.cornerPct.coerceIn(0, 100) / 100f) * crPx).coerceIn(0f, min(r.width(), r.height()) / 2f)
                // A radius within 0.6 px of zero becomes a plain rect, and one within 0.6 px of
                // the maximum becomes a standard round rect (a capsule). Only radii in between use
                // the custom curve.
                if (rr <= 0.6f) out.addRect(r, Path.Direction.CW)
                else if (rr >= min(r.width(), r.height()) / 2f - 0.6f) out.addRoundRect(r, rr, rr, Path.Direction.CW)
                else smoothRoundRect(out, r, rr)
            }
        }
    }

    /**
     * Traces the outline clockwise from the top of the left edge, using one cubic per corner. Each
     * cubic runs between the two tangent points rr from the corner, with control points k·rr from
     * the corner along each edge.
     */
    private fun smoothRoundRect(out: Path, r: RectF, rr: Float) {
        // k is the control-point fraction shared by all four corners.
        val k = 0.46f
        val l = r.left; val t = r.top; val ri = r.right; val b = r.bottom
        out.moveTo(l, t + rr)
        out.cubicTo(l, t + rr * k, l + rr * k, t, l + rr, t)
        out.lineTo(ri - rr, t)
        out.cubicTo(ri - rr * k, t, ri, t + rr * k, ri, t + rr)
        out.lineTo(ri, b - rr)
        out.cubicTo(ri, b - rr * k, ri - rr * k, b, ri - rr, b)
        out.lineTo(l + rr, b)
        out.cubicTo(l + rr * k, b, l, b - rr * k, l, b - rr)
        out.close()
    }

    /**
     * Draws text, logo and dividers inside c.wmRect. Every branch must repeat the sizes measure
     * used for the same layoutMode, or the content will not fit the glass. It also changes the Ctx
     * paints' sizes, colours and fill state, which later renders reset before use.
     */
    private fun drawContent(c: Ctx, canvas: Canvas, p: EditorState.Params, ui: Ui, density: Float, skipShadow: Boolean = false) {
        val drawFontMode = c.activeFontMode
        if (!EditorState.isExporting) {
            DebugLog.throttleLog("TEXT", "绘制文字 model=\"${p.model}\" code=\"${p.modelCode}\" date=\"${p.dateText}\" size=${ui.titleSize.toInt()}/${ui.subSize.toInt()} color=${Integer.toHexString(p.textColor)} wmRect=${c.wmRect.width().toInt()}x${c.wmRect.height().toInt()} fontMode=$drawFontMode(${if (drawFontMode == FONT_MODE_SYSTEM) "系统字体" else "默认字体"}) typeface=$lastResolvedTypefaceName", 1000L)
        }
        val pxu = density * ui.sUnit
        val wmScale = WatermarkScale.factor(p.scalePct)
        val contentAlphaScale = WatermarkScale.opacityMultiplier(wmScale)
        
        // The title colour keeps the user's alpha, scaled by the content multiplier.
        val tc = modulateColorAlpha(p.textColor, contentAlphaScale)

        c.titlePaint.textSize = ui.titleSize; c.subPaint.textSize = ui.subSize
        c.titlePaint.color = tc
        // The sub-line colour is rebuilt fully opaque from the title's RGB before scaling, so its
        // alpha follows only the content multiplier and not textColor's alpha.
        c.subPaint.color = modulateColorAlpha(Color.argb(255, Color.red(tc), Color.green(tc), Color.blue(tc)), contentAlphaScale)

        // The shadow offset is 0.7 × min(9% of the title size, 4.5 units), capped at 2.6 units.
        // With a title of 40 px and a unit of 2 px: tsh = 3.6 and shDy = 2.52.
        val tsh = minOf(ui.titleSize * 0.09f, pxu * 4.5f)
        // With fontContrast the text shadow is opaque black. Otherwise it is a partly transparent
        // black.
        val shadowColor = if (p.fontContrast) Color.BLACK else 0xD8000000.toInt()
        val shDy = minOf(tsh * 0.7f, pxu * 2.6f)

        // pL is the left edge of the content inside the padding. midY is the vertical centre every
        // element aligns to.
        val pL = c.wmRect.left + ui.padH
        val midY = c.wmRect.centerY()
        val innerH = (ui.h - ui.padV * 2f).coerceAtLeast(1f)
        val ratio = if (hasLogo(p)) logoAspect(p) else 1f
        val gap = ui.gap

        val tm = c.titlePaint.fontMetrics
        val sm = c.subPaint.fontMetrics

        // A copy in the shadow colour is drawn first, shifted diagonally by shDy, then the text
        // itself. skipShadow (passed from skipGlassBody) leaves only the text.
        fun shadowDraw(paint: TextPaint, s: String, x: Float, y: Float) {
            val orig = paint.color
            if (!skipShadow) {
                paint.color = shadowColor
                canvas.drawText(s, x + shDy, y + shDy, paint)
            }
            paint.color = orig
            canvas.drawText(s, x, y, paint)
        }

        // brandScale resizes the logo, clamped between 0.5 px and the inner content height, so it
        // never grows past the padding.
        fun logoSize(base: Float): Float = (base * p.brandScale).coerceIn(0.5f, innerH)

        // The title, code and date are centred vertically as one block. Each baseline is the line
        // top minus the (negative) ascent. The line heights match measure's 1.22 and 1.25 factors
        // and the 0.3 gaps.
        fun stack(x: Float) {
            val topInfo = (if (p.modelCode.isNotEmpty()) 1 else 0) + (if (p.dateText.isNotEmpty()) 1 else 0)
            val titleH = ui.titleSize * 1.22f
            val gapToSub = ui.subSize * 0.3f
            val subH = ui.subSize * 1.25f
            var cy = midY - (titleH + (if (topInfo > 0) gapToSub * topInfo + subH * topInfo else 0f)) / 2f
            if (p.model.isNotEmpty()) { shadowDraw(c.titlePaint, p.model, x, cy - tm.ascent); cy += titleH }
            if (p.modelCode.isNotEmpty()) { shadowDraw(c.subPaint, p.modelCode, x, cy - sm.ascent); cy += gapToSub + subH }
            if (p.dateText.isNotEmpty()) shadowDraw(c.subPaint, p.dateText, x, cy - sm.ascent)
        }

        // A rounded bar spanning 84% of the given content height, centred on midY. It uses
        // whatever colour the caller left on fillPaint.
        fun divider(x: Float, contentH: Float, lw: Float) {
            c.tmpRect.set(x, midY - contentH * 0.42f, x + lw, midY + contentH * 0.42f)
            canvas.drawRoundRect(c.tmpRect, lw, lw, c.fillPaint)
        }

        // position: -1=靠左, 0=居中, 1=靠右
        fun drawLogo(left: Float, right: Float, size: Float, position: Int = 0): Float {
            // Draws the decoded logo when logoBrand is not -1 and decoding succeeds. Otherwise it
            // draws a vector placeholder chosen by logoStyle. It returns the width used (h0 for
            // placeholders), which callers currently ignore.
            val scaleFactor = WatermarkScale.factor(p.scalePct)
            val alphaScale = WatermarkScale.opacityMultiplier(scaleFactor)
            val col = modulateColorAlpha(p.textColor, alphaScale)
            val l = left
            // The slot is forced to at least 1 px wide, so an inverted or empty slot still gives a
            // finite size.
            val r = right.coerceAtLeast(l + 1f)
            val maxW = (r - l).coerceAtLeast(1f)
            val h0 = size.coerceAtLeast(1f)
            val brandCount = EditorState.BRAND_ASSETS.size
            val asset = if (p.logoBrand in 0 until brandCount) EditorState.BRAND_ASSETS[p.logoBrand] else null
            // A logo bitmap is only looked up when a brand is chosen. With logoBrand -1 and a
            // custom path set, this draws the placeholder.
            val bmp = if (p.logoBrand != EditorState.BRAND_NONE) loadBrandBitmap(p, asset) else null
            if (bmp != null) {
                // The logo is fitted to height h0 first, then shrunk to the slot width if too
                // wide. Example: 400×100 at h0 = 30 is 120 wide; in a 60 px slot it becomes 60×15.
                val bw = bmp.width.toFloat().coerceAtLeast(1f); val bh = bmp.height.toFloat().coerceAtLeast(1f); var w = h0 / bh * bw; var h = h0
                if (w > maxW) { w = maxW; h = w / bw * bh }
                // position −1 aligns left, 1 aligns right and 0 centres within the slot.
                val dx = when (position) { -1 -> l; 1 -> r - w; else -> l + (maxW - w) / 2f }
                // bmpPaint is shared with photo drawing, so its alpha is restored after the logo
                // is drawn.
                val old = c.bmpPaint.alpha
                c.bmpPaint.alpha = modulateOpacity(old, alphaScale)
                canvas.drawBitmap(bmp, null, RectF(dx, midY - h / 2f, dx + w, midY + h / 2f), c.bmpPaint)
                c.bmpPaint.alpha = old
                return w
            }
            // The placeholders are centred in the slot and drawn in the text colour at fixed alpha
            // levels scaled by the content multiplier.
            val cx = (l + r) / 2f
            c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.strokePaint.reset(); c.strokePaint.isAntiAlias = true
            // Style 1 is a rounded rectangle 0.84·h0 wide with a translucent fill, an outline and
            // a centre dot.
            if (p.logoStyle == EditorState.LOGO_CAMERA) {
                val rx = h0 * 0.42f; val ry = rx * 0.72f
                c.tmpRect.set(cx - rx, midY - ry, cx + rx, midY + ry)
                c.fillPaint.color = Color.argb(modulateOpacity(40, alphaScale), Color.red(col), Color.green(col), Color.blue(col))
                canvas.drawRoundRect(c.tmpRect, rx * 0.28f, rx * 0.28f, c.fillPaint)
                c.strokePaint.style = Paint.Style.STROKE; c.strokePaint.strokeWidth = maxOf(0.55f, h0 * 0.07f)
                c.strokePaint.color = Color.argb(modulateOpacity(235, alphaScale), Color.red(col), Color.green(col), Color.blue(col))
                canvas.drawRoundRect(c.tmpRect, rx * 0.28f, rx * 0.28f, c.strokePaint)
                c.fillPaint.color = Color.argb(modulateOpacity(235, alphaScale), Color.red(col), Color.green(col), Color.blue(col))
                canvas.drawCircle(cx, midY, rx * 0.30f, c.fillPaint)
            } else {
                // Any other style draws a filled disc with a fainter ring around it.
                c.fillPaint.color = Color.argb(modulateOpacity(224, alphaScale), Color.red(col), Color.green(col), Color.blue(col))
                canvas.drawCircle(cx, midY, h0 * 0.34f, c.fillPaint)
                c.strokePaint.style = Paint.Style.STROKE; c.strokePaint.strokeWidth = maxOf(0.5f, h0 * 0.05f)
                c.strokePaint.color = Color.argb(modulateOpacity(95, alphaScale), Color.red(col), Color.green(col), Color.blue(col))
                canvas.drawCircle(cx, midY, h0 * 0.46f, c.strokePaint)
            }
            return h0
        }

        // The layout branches use the logo aspect computed above, so the slot widths match
        // measure.
        when (p.layoutMode) {
            EditorState.LAYOUT_SINGLE -> {
                // Layout 1: the logo slot first when present, then the title, centred on midY by
                // the midpoint of ascent and descent.
                var px = pL
                val L = p.titleSp * density * ui.sUnit * 1.5f
                if (hasLogo(p)) { val slotW = L * ratio + gap * 2f; drawLogo(px, px + slotW, logoSize(L), -1); px += slotW }
                shadowDraw(c.titlePaint, p.model, px, midY - (tm.ascent + tm.descent) / 2f)
            }
            EditorState.LAYOUT_STACK -> stack(pL)
            EditorState.LAYOUT_SPLIT -> {
                // === 排版4"双端锚定" ===
                val gap4 = gap * 0.5f
                // This recomputes layout 4's flexible gap exactly as measure did, so the right
                // cluster lands where the width was reserved for it.
                val flexGap = gap4 * 2f * ui.extend.coerceAtLeast(0.2f)
                val tsS = ui.titleSize * 0.38f
                val ssS = ui.subSize * 0.3f
                // The model's small width is measured at 0.38 × the title size, and full sizes are
                // restored in between, matching measure.
                c.titlePaint.textSize = tsS
                val tw4 = if (p.model.isNotEmpty()) c.titlePaint.measureText(p.model) else 0f
                c.titlePaint.textSize = ui.titleSize
                c.subPaint.textSize = ssS
                val sm4 = c.subPaint.fontMetrics
                val (datePart, timePart) = splitDateText(p.dateText)
                // The date and time lines are stacked directly, each ssS tall, with no gap between
                // them.
                val rightH = ssS * 2f                   // 两行 各 ssS 高
                c.subPaint.textSize = ui.subSize
                // 左：型号
                var x = pL
                if (p.model.isNotEmpty()) {
                    c.titlePaint.textSize = tsS
                    val ft = c.titlePaint.fontMetrics
                    shadowDraw(c.titlePaint, p.model, x, midY - (ft.ascent + ft.descent) / 2f)
                    c.titlePaint.textSize = ui.titleSize
                }
                // x jumps past the model and the flexible gap to the start of the right cluster.
                x += tw4 + flexGap
                if (hasLogo(p)) {
                                                // 右：logo + 竖分隔条
                    val L4 = p.titleSp * density * ui.sUnit * 0.38f * 1.2f
                    val aw4 = L4 * ratio
                    val logoSlot = gap4 * 2f + minOf(aw4, L4 * 2.6f)
                    // The logo box reaches back over the flexible gap but is right-aligned, so the
                    // logo always sits just before the divider whatever the stretch.
                    drawLogo(x - flexGap + gap4, x + minOf(aw4, L4 * 2.6f) + gap4, logoSize(L4), 1)
                    x += logoSlot
                    val tc4 = p.textColor
                    c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.color = Color.argb(modulateOpacity(170, contentAlphaScale), Color.red(tc4), Color.green(tc4), Color.blue(tc4))
                    val divW4 = maxOf(pxu * 1.5f, 2.2f * density * ui.sUnit)
                    // The divider is 1.1 × the two-line block height and at least 1.5 units wide,
                    // with its corners rounded by its own width.
                    val divH4 = rightH * 1.1f
                    c.tmpRect.set(x, midY - divH4 / 2f, x + divW4, midY + divH4 / 2f)
                    canvas.drawRoundRect(c.tmpRect, divW4, divW4, c.fillPaint)
                    x += divW4 + gap4 * 2f
                }
                                                // 右半：日期(上) + 时间(下)
                c.subPaint.textSize = ssS
                // The first baseline puts the top of the two-line block at midY − ssS, and the
                // second line is ssS lower.
                var cy4 = midY - ssS * 2f / 2f - sm4.ascent
                if (datePart.isNotEmpty()) { shadowDraw(c.subPaint, datePart, x, cy4); cy4 += ssS }
                if (timePart.isNotEmpty()) shadowDraw(c.subPaint, timePart, x, cy4)
                c.subPaint.textSize = ui.subSize
            }
            else -> {
                // Logo height and divider width here must match measure's default branch. The
                // divider width follows extend but is capped at four times its normal width.
                val L = p.titleSp * density * ui.sUnit * 1.65f
                val logoSz = logoSize(L)
                val dw = maxOf(pxu, 1.4f * density * ui.sUnit * minOf(ui.extend, 4f))
                val tlines = (if (p.modelCode.isNotEmpty()) 1 else 0) + (if (p.dateText.isNotEmpty()) 1 else 0)
                val blockH = ui.titleSize * 1.22f + (if (tlines > 0) ui.subSize * 0.3f * tlines + (ui.subSize * 1.25f) * tlines else 0f)
                val tc2 = p.textColor
                c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.color = Color.argb(modulateOpacity(100, contentAlphaScale), Color.red(tc2), Color.green(tc2), Color.blue(tc2))
                when {
                    // logoAlign 2 centres the logo across the whole inner width and draws no text.
                    p.logoAlign == 2 && hasLogo(p) -> drawLogo(pL, c.wmRect.right - ui.padH, logoSz, 0)
                    // logoAlign 1 draws the text stack, then a divider two gaps after the widest
                    // line, then the logo right-aligned in the remaining width.
                    p.logoAlign == 1 && hasLogo(p) -> { val tw0 = maxOf(if (p.model.isNotEmpty()) c.titlePaint.measureText(p.model) else 0f, maxOf(if (p.modelCode.isNotEmpty()) c.subPaint.measureText(p.modelCode) else 0f, if (p.dateText.isNotEmpty()) c.subPaint.measureText(p.dateText) else 0f)); stack(pL); val x1 = pL + (tw0 + gap * 2f); divider(x1, blockH, dw); drawLogo(x1 + (dw + gap * 2f), c.wmRect.right - ui.padH, logoSz, 1) }
                    else -> {
                        // The remaining case is three columns: model/code, logo, divider, then
                        // date and time split at the first space. As in measure, the divider is
                        // drawn only with a logo.
                        val (datePart, timePart) = splitDateText(p.dateText)
                        val timeH = ui.subSize * 0.3f + ui.subSize * 1.25f * 2f
                        val leftH = ui.titleSize * 1.22f + (if (p.modelCode.isNotEmpty()) ui.subSize * 0.3f + ui.subSize * 1.25f else 0f)
                        val contentH = maxOf(leftH, timeH)
                        var x = pL
                        val ft = c.titlePaint.fontMetrics; val sm0 = c.subPaint.fontMetrics
                        // The left and right columns are each centred on their own height, so
                        // columns of different heights still share midY.
                        var cy0 = midY - leftH / 2f
                        if (p.model.isNotEmpty()) { shadowDraw(c.titlePaint, p.model, x, cy0 - ft.ascent); cy0 += ui.titleSize * 1.22f }
                        if (p.modelCode.isNotEmpty()) { shadowDraw(c.subPaint, p.modelCode, x, cy0 - sm0.ascent); cy0 += ui.subSize * 0.3f + ui.subSize * 1.25f }
                        // The logo column starts after the wider of model and code, plus two gaps,
                        // as in measure.
                        x += maxOf(if (p.model.isNotEmpty()) c.titlePaint.measureText(p.model) else 0f, if (p.modelCode.isNotEmpty()) c.subPaint.measureText(p.modelCode) else 0f) + gap * 2f
                        if (hasLogo(p)) { val slotW = L * ratio + gap * 2f; drawLogo(x, x + slotW, logoSz, -1); x += slotW }
                        if (hasLogo(p)) {
                            c.fillPaint.reset(); c.fillPaint.isAntiAlias = true; c.fillPaint.color = Color.argb(modulateOpacity(100, contentAlphaScale), Color.red(tc2), Color.green(tc2), Color.blue(tc2))
                            c.tmpRect.set(x, midY - contentH * 0.42f, x + dw, midY + contentH * 0.42f)
                            canvas.drawRoundRect(c.tmpRect, dw, dw, c.fillPaint)
                            x += dw + gap * 2f
                        }
                        // The date and time lines use the same 0.3 + 1.25 spacing as the code
                        // line.
                        var cy = midY - timeH / 2f
                        if (datePart.isNotEmpty()) { shadowDraw(c.subPaint, datePart, x, cy - sm0.ascent); cy += ui.subSize * 0.3f + ui.subSize * 1.25f }
                        if (timePart.isNotEmpty()) shadowDraw(c.subPaint, timePart, x, cy - sm0.ascent)
                    }
                }
            }
        }
        // Shadow layers are cleared on both text paints before returning.
        c.titlePaint.clearShadowLayer(); c.subPaint.clearShadowLayer()
    }

    /**
     * Keeps one composed glass bitmap and one sampled source patch, recomposing only when the
     * input key changes. The returned bitmap stays owned by the cache: it is recycled on
     * replacement or reset, so callers must draw it before the next obtain or reset.
     */
    class BlurCache {
        private var bmp: Bitmap? = null
        private var key: String = ""
        private var sharp: Bitmap? = null    // 水印区域的原图采样（模糊前），尺寸不变时复用
        private val samplingPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)   // 复用的采样画笔
        /**
         * Canvas-space rect that the returned bitmap must be drawn into. It is updated on every
         * call, cache hits included.
         */
        val patch = RectF()

        // localW/localH：未旋转的水印尺寸，<=0 时使用 wm 的尺寸。
        fun obtain(
            photo: Bitmap, photoDst: RectF, wm: RectF,
            p: EditorState.Params, radiusCanvas: Float, density: Float,
            sUnit: Float, maxEdge: Int, rotation: Float = 0f,
            localW: Float = -1f, localH: Float = -1f,
            photoRotation: Int = 0,
            photoScaleX: Float = -1f, photoScaleY: Float = -1f
        ): Bitmap? {
            // A recycled photo, a badge 1 px or smaller, or an empty destination gives null, and
            // renderInner then draws the plain fallback fill.
            if (photo.isRecycled || wm.width() <= 1f || wm.height() <= 1f || photoDst.width() <= 0f || photoDst.height() <= 0f) return null
            val actualWW = if (localW > 0f) localW else wm.width()
            val actualWH = if (localH > 0f) localH else wm.height()
            val baseShort = minOf(actualWW, actualWH)
            // blur 0..60 maps to 0–16% of the badge's short side. Blur 30 on a short side of 80
            // gives 6.4 px.
            val effBlur = p.blur.coerceIn(0, 60) / 60f * baseShort * 0.16f
            // 外扩边距：留出光晕与模糊的范围
            val feather = ceil(0.22f * baseShort + effBlur + 2f)
            // The patch extends the badge bounds by a feather margin. With the example above,
            // feather = ceil(17.6 + 6.4 + 2) = 26 px on every side.
            patch.set(wm.left - feather, wm.top - feather, wm.right + feather, wm.bottom + feather)

            // The longer side of the output is capped at maxEdge (at least 64). A 400×150 patch
            // with maxEdge 256 gives sc = 0.64, so the output is 256×96. csx/csy are the actual
            // per-axis scales after rounding.
            val outMax = maxEdge.coerceAtLeast(64)
            val sc = min(1f, outMax / max(patch.width(), patch.height()))
            val ow = max(2, ceil(patch.width() * sc).toInt())
            val oh = max(2, ceil(patch.height() * sc).toInt())
            val csx = ow / patch.width(); val csy = oh / patch.height()

            // Animation time comes from the export clock while exporting and from the preview
            // clock otherwise. A non-finite time counts as 0.
            val fl = p.fluidSpeed.coerceIn(1,100)
            val nowRaw = if (EditorState.isExporting) EditorState.exportTimeSec else EditorState.mediaPreviewTimeSec
            val nowSec = if (nowRaw.isFinite()) nowRaw else 0f
            // Fluid speed 1..100 maps the phase frequency to 0.6–4.6 per second.
            val freq = 0.6f + (fl / 100f) * 4f
            val fluidTime = if (p.fluidEnabled) freq * nowSec else 0f
            val pStr = p.breathStrength.coerceIn(0, 100)
            val breathFreq = 0.5f + (fl/100f)*1.3f
            // The breath factor is a sine clipped to non-negative values and squared, moving
            // between minLv and 1. At strength 100, minLv = 0.38: swell 0 gives 0.38 and swell 1
            // gives 1.
            val breathScale = if (p.breathEnabled && pStr > 0) {
                val swell = sin(breathFreq * nowSec).coerceAtLeast(0f)
                val minLv = 1f - pStr * 0.62f / 100f
                minLv + (1f - minLv) * swell * swell
            } else 1f
            // The short side measured in output pixels feeds the engine's scale compensation
            // during preview. Export always uses 1.
            val shortSideScreen = ((csx + csy) * 0.5f) * baseShort
            val scaleComp = p.scaleComp.coerceIn(0, 100) / 100f
            val effectScale = if (EditorState.isExporting) 1f else LiquidGlassEngine.scaleCompensation(shortSideScreen, scaleComp)
            val tier = if (p.glassTier == EditorState.GLASS_TIER_LOW) LiquidGlassEngine.TIER_LOW else LiquidGlassEngine.TIER_HIGH

            // The key covers photo identity and generationId (so pixel edits count), geometry,
            // output size, animation values and every glass parameter. Because fluidTime and
            // breathScale are part of it, animated frames always recompose.
            val newKey = buildString {
                val rStamp = System.identityHashCode(photo)
                val gStamp = photo.generationId
                append(rStamp); append(":"); append(gStamp); append("|")
                append(photoDst); append("|")
                append(wm); append("|")
                append(rotation); append(",")
                append(photoRotation); append(",")
                append(actualWW); append(",")
                append(actualWH); append(",")
                append(radiusCanvas); append(",")
                append(ow); append(",")
                append(oh); append(",")
                append(fluidTime); append(",")
                append(breathScale); append("|")
                append(p.blur); append(",")
                append(p.refractH); append(",")
                append(p.refractA); append(",")
                append(p.edgeWarp); append(",")
                append(p.innerWarp); append(",")
                append(p.chromatic); append(",")
                append(p.dispersion); append(",")
                append(p.depthEffect); append(",")
                append(p.vibrancy); append(",")
                append(p.specular); append(",")
                append(p.highlightStyle); append(",")
                append(p.hlAngle); append(",")
                append(p.falloff); append(",")
                append(p.tintColor); append(",")
                append(p.tintStrength); append(",")
                append(p.innerShadow); append(",")
                append(p.edgeLight); append(",")
                append(p.glassContrast); append(",")
                append(p.shape); append(",")
                append(p.cornerPct); append(",")
                append(p.refractionModel); append(",")
                append(effectScale); append(",")
                append(tier)
            }
            // A matching key returns the previous composite without sampling or composing again.
            if (newKey == key && bmp != null && !bmp!!.isRecycled) return bmp

            var sh = sharp
            // The sampled source is reallocated only when the output size changes, otherwise it is
            // cleared and reused.
            if (sh == null || sh.isRecycled || sh.width != ow || sh.height != oh) {
                sh?.let { if (!it.isRecycled) it.recycle() }
                sh = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
                sharp = sh
            }
            val shCanvas = Canvas(sh)
            // The canvas is cleared first. The CLAMP shader below then fills the whole patch,
            // repeating edge pixels wherever the feather reaches past the photo.
            shCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            val matrix = Matrix()
            val srcRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
            // Positive photo scales map the bitmap to a rect at the origin sized width/scaleX by
            // height/scaleY. Otherwise the photo fills photoDst.
            val dstBase = if (photoScaleX > 0f && photoScaleY > 0f) {
                RectF(0f, 0f, photo.width / photoScaleX, photo.height / photoScaleY)
            } else RectF(photoDst)
            val photoRot = ((photoRotation % 360) + 360) % 360
            // For 90/270 the base rect is photoDst with its sides swapped about its centre. After
            // the rotation below, the photo covers photoDst just as renderInner drew it.
            if (photoRot % 180 != 0) {
                dstBase.set(photoDst.centerX() - photoDst.height()/2f, photoDst.centerY() - photoDst.width()/2f,
                            photoDst.centerX() + photoDst.height()/2f, photoDst.centerY() + photoDst.width()/2f)
            }
            // Order matters: fit the photo to its display rect, rotate about the display centre,
            // move the patch origin to 0,0, then scale into output pixels.
            matrix.setRectToRect(srcRect, dstBase, Matrix.ScaleToFit.FILL)
            if (photoRot != 0) matrix.postRotate(photoRot.toFloat(), photoDst.centerX(), photoDst.centerY())
            matrix.postTranslate(-patch.left, -patch.top)
            matrix.postScale(csx, csy)
            // The shader is detached after drawing so the paint does not keep a reference to the
            // photo.
            samplingPaint.shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .also { it.setLocalMatrix(matrix) }
            shCanvas.drawRect(0f, 0f, ow.toFloat(), oh.toFloat(), samplingPaint)
            samplingPaint.shader = null

            // Every geometric input is converted into output pixels: the badge offset within the
            // patch, and radius and blur scaled by the mean of csx and csy. Percent parameters are
            // divided by 100 and the highlight angle is converted to radians. reuse hands the
            // previous bitmap back to the engine.
            val out = LiquidGlassEngine.compose(
                sharp      = sh,
                gL         = ((wm.left - patch.left) * csx).toInt(),
                gT         = ((wm.top - patch.top) * csy).toInt(),
                gW         = (wm.width() * csx).toInt().coerceAtLeast(2),
                gH         = (wm.height() * csy).toInt().coerceAtLeast(2),
                radiusPx      = radiusCanvas * (csx + csy) * 0.5f,
                blurRadiusPx        = (effBlur * (csx + csy) * 0.5f).toInt(),
                refractHFrac     = p.refractH / 100f,
                refractAFrac    = p.refractA / 100f,
                chromaticFrac  = (p.chromatic / 100f * (1f + p.dispersion / 100f)).coerceIn(0f, 2f),
                edgeWarp01       = p.edgeWarp / 100f,
                innerWarp01  = p.innerWarp / 100f,
                depth  = p.depthEffect,
                vibrancy01  = p.vibrancy / 100f,
                specular01  = p.specular / 100f,
                hlStyle = p.highlightStyle,
                hlAngleRad     = (p.hlAngle * Math.PI / 180.0).toFloat(),
                falloff   = p.falloff,
                tintArgb   = p.tintColor,
                tint01 = p.tintStrength / 100f,
                innerShadow01 = p.innerShadow / 100f,
                contrast      = p.glassContrast,
                localW      = (actualWW * csx).toInt().coerceAtLeast(2),
                localH      = (actualWH * csy).toInt().coerceAtLeast(2),
                rotDeg    = rotation,
                reuseOut       = bmp,
                phase  = fluidTime,
                refractionModel = p.refractionModel,
                breathEnv  = breathScale,
                edgeGlow01    = p.edgeLight / 100f,
                ellipse    = p.shape == EditorState.SHAPE_ELLIPSE,
                effectScale = effectScale,
                tier        = tier
            )
            // The old bitmap is recycled only when the engine returned a different one. The key
            // advances only on success, so a failed compose is retried on the next call and
            // returns null.
            if (out != null) {
                if (out !== bmp) bmp?.let { if (!it.isRecycled) it.recycle() }
                bmp = out
                key = newKey
            }
            return out
        }
        /**
         * The next obtain recomposes while the bitmaps are kept for reuse.
         */
        fun invalidateKey() { key = "" }
        /**
         * Frees both bitmaps and clears the key. Any bitmap previously returned by obtain is
         * recycled and must not be drawn.
         */
        fun reset() {
            bmp?.let { if (!it.isRecycled) it.recycle() }
            sharp?.let { if (!it.isRecycled) it.recycle() }
            bmp = null; sharp = null; key = ""
        }
    }
}
