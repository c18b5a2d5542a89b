/*
 * Keeps the global dark-mode flag in Compose state so that readers recompose on change;
 * setDarkMode updates it, the editor params and the saved value together.
 */
/*
 * Holds the watermark editor's process-wide state in one object: the loaded photo or animated
 * media, plus two independent parameter plans. Each plan is a Params object that the UI edits in
 * place through params. restore picks the active plan from SharedPreferences, points params at
 * planParams[activePlan] and reads that plan's keys, which carry a plan-specific prefix. persist
 * writes them back under the same prefix, and switchPlan calls persist, changes activePlan and
 * calls restore, in that order. Renderers read through renderParams, which copies a pinned export
 * snapshot (or params) into a per-thread Params and clamps it.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixleza.watermark.glass.GlassQuality
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt


// API 档位
const val API_DEFAULT = 0
const val API_HIGH = 1
const val API_LOW = 2

// 字体模式：0 默认 1 系统
const val FONT_MODE_DEFAULT = 0
const val FONT_MODE_SYSTEM = 1

// 深色模式状态（默认开启）
private val _darkGlobal = mutableStateOf(true)
var darkModeState: Boolean
    get() = _darkGlobal.value
    internal set(v) { _darkGlobal.value = v }

// 切换深色模式：设状态 + 写参数 + 保存全局
fun setDarkMode(v: Boolean) {
    darkModeState = v
    EditorState.params.darkMode = v
    EditorState.saveDarkGlobal(v)
}


/**
 * 编辑器全局单例状态：当前照片/动图、各方案参数，以及参数的持久化与恢复。
 */
object EditorState {
    /**
     * Brand ids double as indices into BRAND_NAMES and BRAND_ASSETS, so the constants, both arrays
     * and the clamp to BRAND_ASSETS.lastIndex in sanitizeInPlace must stay aligned. BRAND_NONE
     * (-1) lies outside both arrays, and BRAND_CUSTOM has a null asset.
     */
    const val BRAND_NONE = -1
    const val BRAND_LEICA = 0
    const val BRAND_ZEISS = 1
    const val BRAND_HASSELBLAD = 2
    const val BRAND_HUAWEI = 3
    const val BRAND_XIAOMI = 4
    const val BRAND_VIVO = 5
    const val BRAND_CUSTOM = 6
    const val BRAND_XMAGE = 7
    const val BRAND_ARRI = 8
    const val BRAND_SONY = 9
    const val BRAND_SAMSUNG = 10
    const val BRAND_APPLE = 11
    const val BRAND_GOOGLE = 12
    const val BRAND_OPPO = 13
    const val BRAND_ONEPLUS = 14
    const val BRAND_HONOR = 15
    const val BRAND_REALME = 16
    const val BRAND_CANON = 17
    const val BRAND_NIKON = 18
    const val BRAND_FUJI = 19
    const val BRAND_RICOH = 20
    const val BRAND_APPLE_W = 21

    /**
     * Values for Params.glassTier. sanitizeInPlace and restore clamp it to 0..1, and restore
     * sets GlassQuality.tier from it.
     */
    const val GLASS_TIER_HIGH = 0
    const val GLASS_TIER_LOW = 1

    /**
     * Values for Params.highlightStyle, which sanitizeInPlace clamps to 0..2.
     */
    const val HL_PLAIN = 0
    const val HL_DEFAULT = 1
    const val HL_AMBIENT = 2

    /**
     * Values for Params.layoutMode, which is clamped to 0..3. restore always forces LAYOUT_SPLIT
     * while plan 2 is active.
     */
    const val LAYOUT_CLASSIC = 0
    const val LAYOUT_SINGLE = 1
    const val LAYOUT_STACK = 2
    const val LAYOUT_SPLIT = 3

    /**
     * Values for Params.logoStyle, which sanitizeInPlace clamps to 0..2.
     */
    const val LOGO_DOT = 0
    const val LOGO_CAMERA = 1
    const val LOGO_NONE = 2

    /**
     * Values for Params.shape and also for logoShape; both are clamped to 0..3.
     */
    const val SHAPE_ROUNDED = 0
    const val SHAPE_CAPSULE = 1
    const val SHAPE_ELLIPSE = 2
    const val SHAPE_RECT = 3

    /**
     * restore compares stored pver against PARAMS_VERSION and plan2Ver against PLAN_VERSION.
     * Raising PARAMS_VERSION makes the next restore ignore saved appearance fields. Raising
     * PLAN_VERSION makes it reset plan 2 to defaults.
     */
    const val PARAMS_VERSION = 6
    const val PLAN_VERSION = 5
    /**
     * One SharedPreferences file holds every key: prefixed per-plan keys and unprefixed global
     * ones.
     */
    const val PREFS = "lgw_prefs"

    /**
     * Indices into planParams. PLAN_COUNT sizes that array and bounds switchPlan, resetPlan,
     * restore and planParamsAt.
     */
    const val PLAN_CLASSIC = 0
    const val PLAN_LIGHT = 1
    const val PLAN_COUNT = 2

    // 品牌显示名，下标即品牌 id
    val BRAND_NAMES = arrayOf(
        "徕卡", "蔡司", "哈苏", "华为", "小米", "vivo", "自定义", "XMAGE", "ARRI", "索尼", "三星",
        "苹果", "谷歌", "OPPO", "一加", "荣耀", "真我", "佳能", "尼康", "富士", "理光", "苹果白"
    )

    // 品牌图标资源路径，下标即品牌 id；自定义(6)无内置资源
    val BRAND_ASSETS = arrayOf<String?>(
        "brands/leica.png", "brands/zeiss.png", "brands/hasselblad.png", "brands/huawei.png",
        "brands/xiaomi.png", "brands/vivo.png", null, "brands/xmage.png", "brands/arri.png",
        "brands/sony.png", "brands/samsung.png", "brands/apple.png", "brands/google.png", "brands/oppo.png",
        "brands/oneplus.png", "brands/honor.png", "brands/realme.png", "brands/canon.png", "brands/nikon.png",
        "brands/fuji.png", "brands/ricoh.png", "brands/apple_w.png"
    )

    /**
     * Application context used by brandLogoWide and saveDarkGlobal, which quietly do nothing while
     * it is null. attach sets it only once, but every restore that gets past the version check
     * overwrites it.
     */
    @Volatile private var appCtx: Context? = null

    /**
     * One saved custom logo. persist flattens the list into a single string with two separator
     * characters, and restore splits it back. A name or path containing either separator would
     * therefore not round-trip.
     */
    class CustomLogoEntry(@JvmField var name: String, @JvmField var path: String, @JvmField var shape: Int, @JvmField var crop: Boolean)

    class Params {
        @JvmField var shape = SHAPE_CAPSULE // 0 圆角 1 胶囊 2 椭圆 3 矩形
        @JvmField var cornerPct = 75       // 圆角 0~100
        @JvmField var padHDp = 15f
        @JvmField var padVDp = 9f
        /**
         * Clamped to 35..350 by sanitizeInPlace.
         */
        @JvmField var scalePct = 100
        @JvmField var wmLengthPct = 1f     // 水印长度倍率（1.0 = 原始尺寸）
        @JvmField var rotation = 0         // 0~359
        /**
         * Clamped to 0..60 by sanitizeInPlace.
         */
        @JvmField var blur = 8
        @JvmField var refractH = 50
        @JvmField var refractA = 55
        // 形变强度（0~100）；边缘/内部形变由它派生（见 deriveWarp）
        @JvmField var warp = 25
        @JvmField var edgeWarp = 0         // 派生：warpEdge(warp)
        @JvmField var innerWarp = 0        // 派生：warpInner(warp)
        @JvmField var chromatic = 35
        @JvmField var depthEffect = true
        @JvmField var vibrancy = 65
        @JvmField var specular = 55
        @JvmField var highlightStyle = HL_DEFAULT // HL_PLAIN / HL_DEFAULT / HL_AMBIENT
        @JvmField var hlAngle = 45f
        @JvmField var falloff = 1.1f
        @JvmField var tintColor = 0xFFFFFFFF.toInt()
        /**
         * Clamped to 0..40 both by restore and by sanitizeInPlace.
         */
        @JvmField var tintStrength = 0
        @JvmField var innerShadow = 26     // 0~100
        // 外阴影（0~100）
        @JvmField var shadow = 72
        // 色散（0~100）
        @JvmField var dispersion = 18
        // 玻璃边缘高光（0~100）
        @JvmField var edgeLight = 50
        @JvmField var opacity = 62         // 玻璃填充透明度 0~100
        @JvmField var glassContrast = 1.1f  // 背景对比度 0.5~2.0
        // 缩放补偿（0~100），默认 100
        @JvmField var scaleComp = 100
        // 折射模型：0 或 1
        @JvmField var refractionModel = 0
        @JvmField var model = ""           // 机型名
        @JvmField var modelCode = ""       // 机型代码
        @JvmField var dateText = ""        // 时间文本
        // 文字
        @JvmField var titleSp = 14.5f
        @JvmField var subSp = 10f
        @JvmField var textColor = 0xFFFFFFFF.toInt()
        @JvmField var showDevice = true
        @JvmField var showTime = true
        @JvmField var fontContrast = true
        @JvmField var fontMode = FONT_MODE_DEFAULT // 字体：0 或 1（全局，不分方案）
        // 描边
        @JvmField var borderWidth = 1f
        /**
         * Alpha byte, 0..255. A fresh restore (old pver) forces it to 0.
         */
        @JvmField var borderAlpha = 0
        // 布局：0 classic / 1 single / 2 stack / 3 split（分离式）
        @JvmField var layoutMode = LAYOUT_CLASSIC
        @JvmField var logoStyle = LOGO_DOT        // 0~2
        @JvmField var logoBrand = BRAND_NONE      // -1=无，其余为 BRAND_* 下标
        @JvmField var logoAlign = 0               // 0~2
        @JvmField var customLogoPath: String = ""   // 自定义 LOGO 文件路径
        @JvmField var customLogoName: String = ""   // 自定义 LOGO 名称
        @JvmField var customLogos = ArrayList<CustomLogoEntry>()  // 自定义 LOGO 列表
        @JvmField var logoShape = 0               // 自定义 LOGO 形状 0~3
        @JvmField var logoCrop = true             // 自定义 LOGO 裁剪
        @JvmField var brandScale = 1.0f           // 品牌图标缩放：0.05~10.0（1.0 = 默认）
        @JvmField var logoStretch = 1.0f          // LOGO 拉伸比例：0.1~10.0
        @JvmField var darkMode = true
        @JvmField var softwareBlur = false
        @JvmField var apiMode = API_DEFAULT
        @JvmField var relX = 0.5f                 // 水印中心点在画布中的相对位置 0~1
        @JvmField var relY = 0.9f
        @JvmField var autoClean = true
        @JvmField var fluidEnabled = false
        @JvmField var fluidSpeed = 30             // 1~100
        @JvmField var breathEnabled = false
        @JvmField var breathStrength = 50         // 0~100
        @JvmField var exportMode = 0              // 0~2
        @JvmField var glassTier = GLASS_TIER_HIGH // GLASS_TIER_HIGH / GLASS_TIER_LOW

        // 逐字段复制另一份参数
        fun copyFrom(s: Params) {
            if (this === s) return
            shape = s.shape; cornerPct = s.cornerPct; padHDp = s.padHDp; padVDp = s.padVDp
            scalePct = s.scalePct; wmLengthPct = s.wmLengthPct; rotation = s.rotation
            blur = s.blur; refractH = s.refractH; refractA = s.refractA; warp = s.warp
            deriveWarp()
            chromatic = s.chromatic; depthEffect = s.depthEffect; vibrancy = s.vibrancy
            specular = s.specular; highlightStyle = s.highlightStyle; hlAngle = s.hlAngle
            falloff = s.falloff; tintColor = s.tintColor; tintStrength = s.tintStrength
            innerShadow = s.innerShadow
            shadow = s.shadow; dispersion = s.dispersion; edgeLight = s.edgeLight; opacity = s.opacity; glassContrast = s.glassContrast
            glassTier = s.glassTier; scaleComp = s.scaleComp
            fluidEnabled = s.fluidEnabled; fluidSpeed = s.fluidSpeed
            refractionModel = s.refractionModel
            breathEnabled = s.breathEnabled; breathStrength = s.breathStrength
            exportMode = s.exportMode
            model = s.model; modelCode = s.modelCode; dateText = s.dateText
            titleSp = s.titleSp; subSp = s.subSp; textColor = s.textColor
            showDevice = s.showDevice; showTime = s.showTime
            fontContrast = s.fontContrast; fontMode = s.fontMode
            borderWidth = s.borderWidth; borderAlpha = s.borderAlpha
            layoutMode = s.layoutMode; logoStyle = s.logoStyle; logoBrand = s.logoBrand
            logoAlign = s.logoAlign; customLogoPath = s.customLogoPath; customLogoName = s.customLogoName
            brandScale = s.brandScale; logoStretch = s.logoStretch
            logoShape = s.logoShape; logoCrop = s.logoCrop
            // customLogos 就地同步：删掉多余项，覆写已有项，追加缺失项（已有项对象不替换）
            while (customLogos.size > s.customLogos.size) customLogos.removeAt(customLogos.lastIndex)
            for (i in s.customLogos.indices) {
                val sl = s.customLogos[i]
                if (i < customLogos.size) {
                    customLogos[i].apply {
                        name = sl.name; path = sl.path; shape = sl.shape; crop = sl.crop
                    }
                } else {
                    customLogos.add(CustomLogoEntry(sl.name, sl.path, sl.shape, sl.crop))
                }
            }
            darkMode = s.darkMode; softwareBlur = s.softwareBlur
            apiMode = s.apiMode
            relX = s.relX; relY = s.relY
            autoClean = s.autoClean
        }

        /**
         * warp is clamped only for this computation and is left as is; sanitizeInPlace clamps the
         * field itself. Example: warp 25 gives edgeWarp 29 and innerWarp 0.
         */
        fun deriveWarp() {
            val w = warp.coerceIn(0, 100)
            edgeWarp = warpEdge(w)
            innerWarp = warpInner(w)
        }

        /**
         * 把各字段收敛到合法范围；非有限的浮点值回落到默认值。
         */
        fun sanitizeInPlace() {
            // NaN or ±Infinity yields the fallback; any other value is clamped. Example: padHDp
            // NaN becomes 15, and padHDp 250 becomes 100.
            fun finite(value: Float, fallback: Float, min: Float, max: Float): Float =
                if (!value.isInfinite() && !value.isNaN()) value.coerceIn(min, max) else fallback
            shape = shape.coerceIn(0, 3)
            cornerPct = cornerPct.coerceIn(0, 100)
            padHDp = finite(padHDp, 15f, 0f, 100f)
            padVDp = finite(padVDp, 9f, 0f, 100f)
            scalePct = scalePct.coerceIn(WatermarkScale.MIN_PERCENT, WatermarkScale.MAX_PERCENT)
            wmLengthPct = finite(wmLengthPct, 1f, 0f, 5f)
            // Wraps instead of clamping, so negative and large angles map into 0..359. Example:
            // -30 gives (-30 + 360) % 360 = 330, and 725 gives 5.
            rotation = ((rotation % 360) + 360) % 360
            blur = blur.coerceIn(0, 60)
            refractH = refractH.coerceIn(0, 100)
            refractA = refractA.coerceIn(0, 100)
            warp = warp.coerceIn(0, 100)
            // Runs after warp is clamped, so the derived values come from the legal warp.
            deriveWarp()
            chromatic = chromatic.coerceIn(0, 100)
            vibrancy = vibrancy.coerceIn(0, 100)
            specular = specular.coerceIn(0, 100)
            highlightStyle = highlightStyle.coerceIn(0, 2)
            hlAngle = finite(hlAngle, 45f, -360f, 360f)
            falloff = finite(falloff, 1.1f, 0.1f, 8f)
            tintStrength = tintStrength.coerceIn(0, 40)
            innerShadow = innerShadow.coerceIn(0, 100)
            shadow = shadow.coerceIn(0, 100)
            dispersion = dispersion.coerceIn(0, 100)
            edgeLight = edgeLight.coerceIn(0, 100)
            opacity = opacity.coerceIn(0, 100)
            glassContrast = finite(glassContrast, 1.1f, 0.5f, 2f)
            borderWidth = finite(borderWidth, 1f, 0f, 20f)
            borderAlpha = borderAlpha.coerceIn(0, 255)
            titleSp = finite(titleSp, 14.5f, 1f, 200f)
            subSp = finite(subSp, 10f, 1f, 200f)
            layoutMode = layoutMode.coerceIn(0, 3)
            logoStyle = logoStyle.coerceIn(0, 2)
            logoAlign = logoAlign.coerceIn(0, 2)
            logoShape = logoShape.coerceIn(0, 3)
            // Keeps -1 (none) legal; the upper bound follows the asset table, which has 22
            // entries, so the maximum is 21.
            logoBrand = logoBrand.coerceIn(-1, BRAND_ASSETS.lastIndex)
            brandScale = finite(brandScale, 1f, 0.05f, 10f)
            logoStretch = finite(logoStretch, 1f, 0.1f, 10f)
            refractionModel = refractionModel.coerceIn(0, 1)
            exportMode = exportMode.coerceIn(0, 2)
            glassTier = glassTier.coerceIn(0, 1)
            scaleComp = scaleComp.coerceIn(0, 100)
            fontMode = fontMode.coerceIn(0, 1)
            fluidSpeed = fluidSpeed.coerceIn(1, 100)
            breathStrength = breathStrength.coerceIn(0, 100)
            // relX/relY 画布归一化坐标：0~1
            relX = finite(relX, 0.5f, 0f, 1f)
            relY = finite(relY, 0.9f, 0f, 1f)
        }

        /**
         * Returns the receiver itself, not a copy, so writes through the result change this
         * object.
         */
        fun effective(): Params = this

    }

    /**
     * Starts as a standalone Params that is not in planParams. Only after restore or switchPlan
     * does it alias planParams[activePlan], from which point UI edits go straight into that plan's
     * object.
     */
    var params = Params()

    // 各品牌单独保存的图标缩放（仅存非 1.0 的值）
    @JvmField val brandScales: MutableMap<Int, Float> = LinkedHashMap()

    /**
     * Keeps the application context, not the caller's, so an activity is not retained by this
     * object.
     */
    fun attach(ctx: Context) {
        if (appCtx == null) appCtx = ctx.applicationContext
    }

    /** 品牌图标是否为宽幅（宽 > 高 × 1.5）；只读取尺寸，读取失败视为否。 */
    fun brandLogoWide(brand: Int): Boolean {
        // getOrNull returns null for BRAND_NONE and for out-of-range ids. The custom brand's null
        // entry also ends in false here.
        val asset = BRAND_ASSETS.getOrNull(brand) ?: return false
        val ctx = appCtx ?: return false
        return runCatching {
            // inJustDecodeBounds reads only the image header: decodeStream returns no bitmap but
            // fills outWidth and outHeight. Example: 300×100 gives 300 > 150, so true; 140×100
            // gives false.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.assets.open(asset).use { BitmapFactory.decodeStream(it, null, o) }
            o.outWidth > 0 && o.outHeight > 0 && o.outWidth > o.outHeight * 1.5f
        }.getOrDefault(false)
    }

    /**
     * Written under the unprefixed key "globalDark", which restore prefers over each plan's own
     * darkMode key. Nothing is saved before attach or restore has set appCtx.
     */
    fun saveDarkGlobal(v: Boolean) {
        val c = appCtx ?: return
        runCatching { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("globalDark", v).apply() }
    }

    /**
     * Returns the same object on every call from one thread, overwritten each time. A caller must
     * finish with it before calling again on that thread. While an export snapshot is pinned, it
     * is copied instead of params, so export rendering ignores live edits.
     */
    @JvmStatic
    fun renderParams(): Params {
        val snapshot = renderParamsLocal.get() ?: Params().also { renderParamsLocal.set(it) }
        snapshot.copyFrom(exportParams ?: params)
        snapshot.sanitizeInPlace()
        return snapshot
    }

    /** 为导出固定一份参数快照，渲染期间优先使用它。 */
    fun captureExportParams() {
        val snapshot = Params()
        snapshot.copyFrom(params)
        snapshot.sanitizeInPlace()
        exportParams = snapshot
        // Any loaded animated source (GIF, motion video bytes or Uri, WebP bytes) counts as
        // motion, so its export starts at 0. A still photo keeps the current preview time.
        exportTimeSec = if (isGif || motionMp4 != null || motionUri != null || webpBytes != null) {
            // 动图/视频导出从 0 开始
            0f
        } else {
            mediaPreviewTimeSec
        }
    }

    fun releaseExportParams() {
        exportParams = null
    }

    /**
     * One reusable Params per rendering thread, so renderParams allocates only on a thread's first
     * call.
     */
    private val renderParamsLocal = ThreadLocal<Params>()
    @Volatile private var exportParams: Params? = null
    @JvmField @Volatile var exportTimeSec: Float = 0f

    /** 预览所处的媒体时间位置（秒）。 */
    @JvmField @Volatile var mediaPreviewTimeSec: Float = 0f
    /** 当前方案下标 0~1 */
    @JvmField var activePlan = PLAN_LIGHT

    /** 是否预览 demo 背景（无照片时） */
    @JvmField @Volatile var isDemo = true
    // 预览用的底图
    @JvmField @Volatile var previewBitmap: Bitmap? = null

    /** 当前是否为 GIF。 */
    @JvmField @Volatile var isGif: Boolean = false
    /** GIF 总时长（毫秒）。 */
    @JvmField var gifDuration: Int = 0
    /** 自定义预览图 */
    @JvmField @Volatile var previewCustomBitmap: Bitmap? = null

    /** 当前照片的 Uri */
    @JvmField var sourceUri: Uri? = null

    /** GIF 原始字节 */
    @JvmField @Volatile var gifBytes: ByteArray? = null

    /** GIF 的 Movie 对象 */
    @JvmField @Volatile var gifMovie: Movie? = null

    /** 照片旋转角（度） */
    @JvmField var photoRotation: Int = 0

    @JvmField @Volatile var isExporting = false
    @JvmField @Volatile var sliderInteracting = false
    @JvmField @Volatile var lastSliderMoveMs = 0L

    /** 内部形变值（0~100）→ 边缘形变强度（0~100）。 */
    fun warpEdge(w: Int): Int {
        val ww = w.coerceIn(0, 100)
        val t = smoothstep01(ww / 100f, 0f, 0.7f)
        return (100f * t).roundToInt().coerceIn(0, 100)
    }

    /** 内部形变值（0~100）→ 内部形变强度（0~88）。 */
    fun warpInner(w: Int): Int {
        val ww = w.coerceIn(0, 100)
        val t = smoothstep01(ww / 100f, 0.3f, 1.0f)
        return (88f * t).roundToInt().coerceIn(0, 100)
    }
    /**
     * Hermite curve t²(3−2t) on t normalised between e0 and e1. When the edges are equal or
     * reversed, it becomes a hard step at e0.
     */
    private fun smoothstep01(x: Float, e0: Float, e1: Float): Float {
        if (e1 - e0 < 1e-6f) return if (x < e0) 0f else 1f
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** 替换自定义预览图，并回收旧图。 */
    fun setPreviewCustom(b: Bitmap?) {
        if (previewCustomBitmap === b) return
        val old = previewCustomBitmap
        previewCustomBitmap = b
        runCatching { if (old != null && !old.isRecycled && old !== b) old.recycle() }
    }

    /**
     * Compose state, so composables reading these recompose when they change. Both are saved by
     * persist and reloaded by restore, which clamps motionPhotoFormat to 0..1.
     */
    var motionExportFormat: String by mutableStateOf("mp4")
    var motionPhotoFormat: Int by mutableStateOf(1)

    /** 清空动图帧、视频与封面并回收位图；previewBitmap 若指向其中之一则置空。 */
    fun clearMotion() {
        mediaPreviewTimeSec = 0f
        val gifFrames = motionFrames
        if (gifFrames?.contains(previewBitmap) == true || previewBitmap === motionCoverBitmap) {
            previewBitmap = null
        }
        motionFrames?.forEach { frame ->
            runCatching { if (!frame.isRecycled) frame.recycle() }
        }
        motionFrames = null; motionDelays = null
        motionMp4 = null; motionUri = null
        // Returns the forced video rotation to its unset value, -1.
        webpBytes = null; motionForceVideoRot = -1
        runCatching { motionCoverBitmap?.let { if (!it.isRecycled) it.recycle() } }
        motionCoverBitmap = null
    }

    /** 当前时间字符串。 */
    fun nowString(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** 默认机型名。 */
    fun defaultModelName(): String = DeviceNames.marketName()

    /** 默认机型代码。 */
    fun defaultModelCode(): String = DeviceNames.modelCode()

    // ===== 方案：2 套独立模板 =====
    private val planParams = Array(PLAN_COUNT) { Params() }.also {
        // 方案1=经典胶囊
        it[PLAN_CLASSIC].cornerPct = 55
        // 方案2=轻文突出：分离式布局 + 大字 + 自适应长度
        it[PLAN_LIGHT].layoutMode = LAYOUT_SPLIT; it[PLAN_LIGHT].cornerPct = 75
        it[PLAN_LIGHT].titleSp = 34f; it[PLAN_LIGHT].subSp = 22f
        it[PLAN_LIGHT].wmLengthPct = 0f
        it[PLAN_LIGHT].relX = 0.5f; it[PLAN_LIGHT].relY = 0.55f
    }

    /**
     * Ignores the current plan and out-of-range indices. The order matters: persist must run while
     * activePlan still names the old plan, because planKey builds its prefix from activePlan.
     */
    fun switchPlan(ctx: Context, idx: Int) {
        if (idx == activePlan || idx < 0 || idx >= PLAN_COUNT) return
        persist(ctx)                        // 当前方案落盘
        // plan2Ver 过旧时先把方案2重置为默认
        if (idx == PLAN_LIGHT && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("plan2Ver", 0) < PLAN_VERSION) resetPlan2(ctx)
        // activePlan changes before restore, so restore's planKey reads the new plan's keys.
        activePlan = idx
        // restore reads activePlan back from prefs. Without this write, it would switch back to
        // the previously stored plan.
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("activePlan", idx).apply() }
        params = planParams[idx]            // 切换到该方案的参数对象
        restore(ctx)                        // 读入该方案的已存数据
    }
    // 当前方案的 key 前缀；字体与全局暗色不带前缀
    private fun planKey(k: String) = "plan${activePlan}_$k"
    /**
     * Rebuilds plan pi's defaults in memory and in prefs, whichever plan is active. The prefix
     * comes from pi, not activePlan. If pi is the active plan, params is the same object and
     * changes in place. Any failure is swallowed by runCatching.
     */
    fun resetPlan(ctx: Context, idx: Int) { runCatching {
        val pi = idx.coerceIn(0, PLAN_COUNT - 1)
        fun pk(k: String) = "plan${pi}_$k"
        val d = Params()   // 方案默认值
        if (pi == PLAN_CLASSIC) d.cornerPct = 55                         // 方案1 圆角
        else { d.layoutMode = LAYOUT_SPLIT; d.cornerPct = 75; d.titleSp = 34f; d.subSp = 22f; d.wmLengthPct = 0f; d.relX = 0.5f; d.relY = 0.55f }  // 方案2 分离式默认
        // Device name, model code and the current time replace the blank defaults.
        d.model = defaultModelName(); d.modelCode = defaultModelCode(); d.dateText = nowString()
        // darkMode and fontMode are global settings, so the reset plan takes the current values
        // instead of the Params defaults.
        planParams[pi].copyFrom(d); planParams[pi].darkMode = darkModeState
        planParams[pi].fontMode = params.fontMode
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Writing saved, pver and planVer makes the data pass restore's checks. plan2Ver is
        // stamped only when plan 2 is reset, which stops restore from resetting it again.
        e.putInt("saved", 10); e.putInt("pver", PARAMS_VERSION); e.putInt("planVer", PLAN_VERSION)
        if (pi == PLAN_LIGHT) e.putInt("plan2Ver", PLAN_VERSION)
        e.putInt(pk("shape"), d.shape)
        e.putInt(pk("cornerPct"), d.cornerPct); e.putFloat(pk("padH"), d.padHDp); e.putFloat(pk("padV"), d.padVDp)
        e.putInt(pk("scalePct"), d.scalePct); e.putInt(pk("rotation"), d.rotation)
        e.putFloat(pk("wmLengthPct"), d.wmLengthPct)
        e.putInt(pk("blur"), d.blur); e.putInt(pk("refractH"), d.refractH); e.putInt(pk("refractA"), d.refractA)
        e.putInt(pk("warp"), d.warp); e.putInt(pk("refractionModel"), d.refractionModel)
        e.putInt(pk("chromatic"), d.chromatic); e.putInt(pk("edgeWarp"), d.edgeWarp); e.putInt(pk("innerWarp"), d.innerWarp); e.putBoolean(pk("depthEffect"), d.depthEffect)
        e.putInt(pk("vibrancy"), d.vibrancy); e.putInt(pk("specular"), d.specular); e.putInt(pk("hlStyle"), d.highlightStyle); e.putFloat(pk("hlAngle"), d.hlAngle); e.putFloat(pk("falloff"), d.falloff)
        e.putInt(pk("tintColor"), d.tintColor); e.putInt(pk("tintStrength"), d.tintStrength)
        e.putInt(pk("innerShadow"), d.innerShadow)
        e.putInt(pk("shadow"), d.shadow); e.putInt(pk("dispersion"), d.dispersion); e.putInt(pk("edgeLight"), d.edgeLight); e.putInt(pk("opacity"), d.opacity); e.putFloat(pk("glassContrast"), d.glassContrast); e.putInt(pk("glassTier"), d.glassTier); e.putInt(pk("scaleComp"), d.scaleComp)
        e.putFloat(pk("titleSp"), d.titleSp); e.putFloat(pk("subSp"), d.subSp); e.putInt(pk("textColor"), d.textColor)
        e.putInt(pk("layoutMode"), d.layoutMode); e.putInt(pk("logoStyle"), d.logoStyle); e.putInt(pk("logoBrand"), d.logoBrand); e.putInt(pk("logoAlign"), d.logoAlign)
        e.putString(pk("customLogoPath"), d.customLogoPath); e.putString(pk("customLogoName"), d.customLogoName)
        e.putInt(pk("logoShape"), d.logoShape); e.putBoolean(pk("logoCrop"), d.logoCrop)
        e.putFloat(pk("brandScale"), d.brandScale); e.putFloat(pk("logoStretch"), d.logoStretch)
        e.putBoolean(pk("showDevice"), d.showDevice); e.putBoolean(pk("showTime"), d.showTime)
        e.putBoolean(pk("fontContrast"), d.fontContrast)
        e.putFloat(pk("borderW"), d.borderWidth); e.putInt(pk("borderA"), d.borderAlpha)
        e.putFloat(pk("relX"), d.relX); e.putFloat(pk("relY"), d.relY)
        e.putBoolean(pk("darkMode"), d.darkMode); e.putBoolean(pk("softwareBlur"), d.softwareBlur); e.putInt(pk("apiMode"), d.apiMode)
        e.putBoolean(pk("fluidEnabled"), d.fluidEnabled); e.putInt(pk("fluidSpeed"), d.fluidSpeed)
        e.putBoolean(pk("breathEnabled"), d.breathEnabled); e.putInt(pk("breathStrength"), d.breathStrength); e.putInt(pk("exportMode"), d.exportMode)
        e.putString(pk("model"), d.model); e.putString(pk("modelCode"), d.modelCode); e.putBoolean(pk("autoClean"), d.autoClean)
        e.apply()
    } }

    /** 把方案2重置为默认（内存与已存数据）。 */
    fun resetPlan2(ctx: Context) = resetPlan(ctx, PLAN_LIGHT)

    /** 当前方案全套参数落盘。 */
    fun persist(ctx: Context) { runCatching {
        // Writes every field of the active plan under its prefix. saved is set to 10, above
        // restore's minimum of 9. fontMode, live, the motion formats and the brandScale_<id>
        // entries go under unprefixed keys and are shared by both plans.
        val p = params
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        e.putInt("saved", 10); e.putInt("pver", PARAMS_VERSION); e.putInt("planVer", PLAN_VERSION); e.putInt("activePlan", activePlan)
        e.putInt(planKey("shape"), p.shape)
        e.putInt(planKey("cornerPct"), p.cornerPct); e.putFloat(planKey("padH"), p.padHDp); e.putFloat(planKey("padV"), p.padVDp)
        e.putInt(planKey("scalePct"), p.scalePct); e.putInt(planKey("rotation"), p.rotation)
        e.putFloat(planKey("wmLengthPct"), p.wmLengthPct)
        e.putInt(planKey("blur"), p.blur); e.putInt(planKey("refractH"), p.refractH); e.putInt(planKey("refractA"), p.refractA)
        e.putInt(planKey("warp"), p.warp); e.putInt(planKey("refractionModel"), p.refractionModel)
        e.putInt(planKey("chromatic"), p.chromatic); e.putInt(planKey("edgeWarp"), p.edgeWarp); e.putInt(planKey("innerWarp"), p.innerWarp); e.putBoolean(planKey("depthEffect"), p.depthEffect)
        e.putInt(planKey("vibrancy"), p.vibrancy); e.putInt(planKey("specular"), p.specular); e.putInt(planKey("hlStyle"), p.highlightStyle); e.putFloat(planKey("hlAngle"), p.hlAngle); e.putFloat(planKey("falloff"), p.falloff)
        e.putInt(planKey("tintColor"), p.tintColor); e.putInt(planKey("tintStrength"), p.tintStrength)
        e.putInt(planKey("innerShadow"), p.innerShadow)
        e.putInt(planKey("shadow"), p.shadow); e.putInt(planKey("dispersion"), p.dispersion); e.putInt(planKey("edgeLight"), p.edgeLight); e.putInt(planKey("opacity"), p.opacity); e.putFloat(planKey("glassContrast"), p.glassContrast); e.putInt(planKey("glassTier"), p.glassTier); e.putInt(planKey("scaleComp"), p.scaleComp)
        e.putFloat(planKey("titleSp"), p.titleSp); e.putFloat(planKey("subSp"), p.subSp); e.putInt(planKey("textColor"), p.textColor)
        e.putInt(planKey("layoutMode"), p.layoutMode); e.putInt(planKey("logoStyle"), p.logoStyle); e.putInt(planKey("logoBrand"), p.logoBrand); e.putInt(planKey("logoAlign"), p.logoAlign)
        e.putString(planKey("customLogoPath"), p.customLogoPath); e.putString(planKey("customLogoName"), p.customLogoName)
        e.putInt(planKey("logoShape"), p.logoShape); e.putBoolean(planKey("logoCrop"), p.logoCrop)
        // 自定义 LOGO 列表：字段用 \u0002 分隔、项用 \u0001 分隔
        e.putString(planKey("customLogos"), p.customLogos.joinToString("\u0001") { "${it.name}\u0002${it.path}\u0002${it.shape}\u0002${it.crop}" })
        e.putFloat(planKey("brandScale"), p.brandScale); e.putFloat(planKey("logoStretch"), p.logoStretch)
        brandScales.forEach { (id, s) -> e.putFloat("brandScale_$id", s) }  // 各品牌独立缩放
        e.putBoolean(planKey("showDevice"), p.showDevice); e.putBoolean(planKey("showTime"), p.showTime)
        e.putBoolean(planKey("fontContrast"), p.fontContrast)
        e.putFloat(planKey("borderW"), p.borderWidth); e.putInt(planKey("borderA"), p.borderAlpha)
        e.putFloat(planKey("relX"), p.relX); e.putFloat(planKey("relY"), p.relY)
        e.putBoolean(planKey("darkMode"), p.darkMode); e.putBoolean(planKey("softwareBlur"), p.softwareBlur); e.putInt("fontMode", p.fontMode); e.putInt(planKey("apiMode"), p.apiMode)
        e.putString(planKey("model"), p.model); e.putString(planKey("modelCode"), p.modelCode); e.putBoolean(planKey("autoClean"), p.autoClean)
        e.putBoolean(planKey("fluidEnabled"), p.fluidEnabled); e.putInt(planKey("fluidSpeed"), p.fluidSpeed)
        e.putBoolean(planKey("breathEnabled"), p.breathEnabled); e.putInt(planKey("breathStrength"), p.breathStrength)
        e.putInt(planKey("exportMode"), p.exportMode)
        e.putBoolean("live", liveSeconds); e.putString("motionExportFormat", motionExportFormat); e.putInt("motionPhotoFormat", motionPhotoFormat)
        e.apply()
    } }

    /** 恢复已存参数：存档版本过旧时返回 false，出错时也返回 false。 */
    fun restore(ctx: Context): Boolean { return runCatching {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The return leaves restore itself, because runCatching is inline. With no data saved, or
        // saved below 9, nothing changes, not even params or activePlan.
        if (sp.getInt("saved", 0) < 9) return false
        activePlan = sp.getInt("activePlan", PLAN_LIGHT).coerceIn(0, PLAN_COUNT - 1)
        params = planParams[activePlan]
        appCtx = ctx.applicationContext
        // darkModeState comes from "globalDark" if present, else from the plan's darkMode key,
        // else true. fresh is true when pver predates PARAMS_VERSION, and then the saved shape,
        // glass group, tint colour, text colour and border alpha are not used.
        darkModeState = sp.getBoolean("globalDark", sp.getBoolean(planKey("darkMode"), true)); val fresh = sp.getInt("pver", 0) < PARAMS_VERSION   // pver 过旧：部分外观字段取默认
        val p = params
        // plan2Ver 过旧则先把方案2重置为默认
        if (sp.getInt("plan2Ver", 0) < PLAN_VERSION) resetPlan2(ctx)
        if (!fresh) p.shape = sp.getInt(planKey("shape"), p.shape)
        p.cornerPct = sp.getInt(planKey("cornerPct"), p.cornerPct); p.padHDp = sp.getFloat(planKey("padH"), p.padHDp); p.padVDp = sp.getFloat(planKey("padV"), p.padVDp)
        p.scalePct = sp.getInt(planKey("scalePct"), p.scalePct); p.rotation = sp.getInt(planKey("rotation"), p.rotation)
        // sanitizeInPlace later clamps to 0..5 as well, so plan 1 ends in 0.01..5 and plan 2 in
        // 0..1.
        p.wmLengthPct = sp.getFloat(planKey("wmLengthPct"), p.wmLengthPct).let {
            // 方案2 取 0~1（0=自适应），方案1 为倍率
            if (activePlan == PLAN_LIGHT) it.coerceIn(0f, 1f) else it.coerceIn(0.01f, 20f)
        }
        if (!fresh) {
            p.blur = sp.getInt(planKey("blur"), p.blur)
            p.refractH = sp.getInt(planKey("refractH"), p.refractH); p.refractA = sp.getInt(planKey("refractA"), p.refractA)
            p.chromatic = sp.getInt(planKey("chromatic"), p.chromatic)
            // -1 marks a missing key. Example: with no warp key, a stored edge warp of 40 and an
            // inner warp of 60 give warp 60.
            val oldEdge = sp.getInt(planKey("edgeWarp"), -1)
            val oldInner = sp.getInt(planKey("innerWarp"), -1)
            val warp = sp.getInt(planKey("warp"), -1)
            val newEdge = if (oldEdge in 0..100) oldEdge else p.edgeWarp
            val newInner = if (oldInner in 0..100) oldInner else p.innerWarp
            // 无 warp 时由旧的边缘/内部形变取较大者
            p.warp = (if (warp in 0..100) warp else maxOf(newEdge, newInner)).coerceIn(0, 100)
            p.vibrancy = sp.getInt(planKey("vibrancy"), p.vibrancy); p.specular = sp.getInt(planKey("specular"), p.specular)
            p.tintStrength = sp.getInt(planKey("tintStrength"), p.tintStrength).coerceIn(0, 40); p.innerShadow = sp.getInt(planKey("innerShadow"), p.innerShadow)
            p.shadow = sp.getInt(planKey("shadow"), p.shadow)
            p.dispersion = sp.getInt(planKey("dispersion"), p.dispersion); p.edgeLight = sp.getInt(planKey("edgeLight"), p.edgeLight)
            p.glassContrast = sp.getFloat(planKey("glassContrast"), p.glassContrast).coerceIn(0.5f, 2f)
            p.opacity = sp.getInt(planKey("opacity"), p.opacity).coerceIn(0, 100)
        }
        // Recomputes edgeWarp and innerWarp from the warp value just read, even on the fresh path.
        p.deriveWarp()
        p.refractionModel = sp.getInt(planKey("refractionModel"), p.refractionModel).coerceIn(0, 1)
        p.depthEffect = sp.getBoolean(planKey("depthEffect"), p.depthEffect)
        p.highlightStyle = sp.getInt(planKey("hlStyle"), p.highlightStyle); p.hlAngle = sp.getFloat(planKey("hlAngle"), p.hlAngle); p.falloff = sp.getFloat(planKey("falloff"), p.falloff)
        // On the fresh path the tint colour is reset to opaque white instead of being read.
        p.tintColor = if (fresh) 0xFFFFFFFF.toInt() else sp.getInt(planKey("tintColor"), p.tintColor)
        p.titleSp = sp.getFloat(planKey("titleSp"), p.titleSp); p.subSp = sp.getFloat(planKey("subSp"), p.subSp)
        p.textColor = if (fresh) 0xFFFFFFFF.toInt() else sp.getInt(planKey("textColor"), p.textColor)
        // Plan 2 never takes a stored layout; it is always LAYOUT_SPLIT.
        p.layoutMode = if (activePlan == PLAN_LIGHT) LAYOUT_SPLIT else sp.getInt(planKey("layoutMode"), p.layoutMode)  // 方案2 始终分离式
        p.logoStyle = sp.getInt(planKey("logoStyle"), p.logoStyle); p.logoBrand = sp.getInt(planKey("logoBrand"), p.logoBrand); p.logoAlign = sp.getInt(planKey("logoAlign"), p.logoAlign)
        sp.getString(planKey("customLogoPath"), null)?.let { p.customLogoPath = it }; p.customLogoName = sp.getString(planKey("customLogoName"), "") ?: ""
        p.logoShape = sp.getInt(planKey("logoShape"), p.logoShape).coerceIn(0, 3); p.logoCrop = sp.getBoolean(planKey("logoCrop"), p.logoCrop)
        // 自定义 LOGO 列表：每项 4 个字段，字段数不符的项跳过
        p.customLogos.clear()
        // An empty stored string splits into one empty item with a single field, so the size check
        // skips it and the list stays empty.
        sp.getString(planKey("customLogos"), "")?.split("\u0001")?.forEach { ent ->
            val f = ent.split("\u0002")
            // A shape that does not parse becomes 0. crop is true only for the exact text "true".
            if (f.size == 4) p.customLogos.add(CustomLogoEntry(f[0], f[1], f[2].toIntOrNull()?.coerceIn(0, 3) ?: 0, f[3] == "true"))
        }
        // 去掉指向 custom_logo.png 的项
        p.customLogos.removeAll { it.path.endsWith("/custom_logo.png") }
        // Only values that differ from 1 are kept in the map. Brands with no key fall back to
        // scale 1.
        brandScales.clear(); for (i in BRAND_NAMES.indices) { val s = sp.getFloat("brandScale_$i", 1f); if (s != 1f) brandScales[i] = s }
        // The per-brand value wins over the plan's own brandScale. Example: logoBrand 3 with no
        // map entry and a stored plan value of 1.5 gives brandScale 1.5 and also seeds
        // brandScales[3] = 1.5.
        val resolvedScale = brandScales[p.logoBrand] ?: sp.getFloat(planKey("brandScale"), 1f).also { if (it != 1f) brandScales[p.logoBrand] = it }
        p.brandScale = resolvedScale
        p.logoStretch = sp.getFloat(planKey("logoStretch"), 1f)
        p.showDevice = sp.getBoolean(planKey("showDevice"), p.showDevice); p.showTime = sp.getBoolean(planKey("showTime"), p.showTime)
        p.fontContrast = sp.getBoolean(planKey("fontContrast"), p.fontContrast)
        p.borderWidth = sp.getFloat(planKey("borderW"), p.borderWidth); p.borderAlpha = if (fresh) 0 else sp.getInt(planKey("borderA"), p.borderAlpha).coerceIn(0, 255)
        p.glassTier = sp.getInt(planKey("glassTier"), p.glassTier).coerceIn(0, 1)
        p.scaleComp = sp.getInt(planKey("scaleComp"), p.scaleComp).coerceIn(0, 100)
        p.relX = sp.getFloat(planKey("relX"), p.relX).coerceIn(0f, 1f); p.relY = sp.getFloat(planKey("relY"), p.relY).coerceIn(0f, 1f)
        p.darkMode = darkModeState  // 暗色为全局设置
        p.fontMode = sp.getInt("fontMode", p.fontMode).coerceIn(0, 1)  // 字体为全局设置
        p.softwareBlur = sp.getBoolean(planKey("softwareBlur"), p.softwareBlur)
        p.apiMode = sp.getInt(planKey("apiMode"), p.apiMode)
        sp.getString(planKey("model"), null)?.let { p.model = it }; sp.getString(planKey("modelCode"), null)?.let { p.modelCode = it }
        p.autoClean = sp.getBoolean(planKey("autoClean"), p.autoClean)
        p.fluidEnabled = sp.getBoolean(planKey("fluidEnabled"), p.fluidEnabled); p.fluidSpeed = sp.getInt(planKey("fluidSpeed"), p.fluidSpeed).coerceIn(1, 100)
        p.breathEnabled = sp.getBoolean(planKey("breathEnabled"), p.breathEnabled); p.breathStrength = sp.getInt(planKey("breathStrength"), p.breathStrength).coerceIn(0, 100)
        p.exportMode = sp.getInt(planKey("exportMode"), p.exportMode).coerceIn(0, 2)
        // Blank text fields fall back to the device's name and code and the current time.
        if (p.model.isBlank()) p.model = defaultModelName()
        if (p.modelCode.isBlank()) p.modelCode = defaultModelCode()
        if (p.dateText.isBlank()) p.dateText = nowString()
        // Global motion settings, not tied to a plan.
        liveSeconds = sp.getBoolean("live", false); motionExportFormat = sp.getString("motionExportFormat", "mp4") ?: "mp4"; motionPhotoFormat = sp.getInt("motionPhotoFormat", 1).coerceIn(0, 1)
        // Runs last, so stored values read without a clamp (padding, rotation, angles, sizes)
        // still end up in range.
        p.sanitizeInPlace()
        // Passes the clamped tier on to GlassQuality.
        GlassQuality.tier = p.glassTier   // 同步玻璃档位
        // Reached only when every read succeeded.
        true
    }.getOrDefault(false) }

    /**
     * Clamps out-of-range indices: 5 reads plan 1 and -2 reads plan 0.
     */
    @JvmStatic fun planParamsAt(i: Int): Params = planParams[i.coerceIn(0, PLAN_COUNT - 1)]
    @JvmField var liveSeconds = false
    @JvmField @Volatile var motionMp4: ByteArray? = null
    @JvmField @Volatile var motionUri: Uri? = null
    @JvmField @Volatile var webpBytes: ByteArray? = null
    // 动图解码出的帧与各帧延时
    @JvmField @Volatile var motionFrames: List<Bitmap>? = null
    @JvmField @Volatile var motionDelays: IntArray? = null
    @JvmField @Volatile var motionCoverBitmap: Bitmap? = null
    @JvmField @Volatile var motionDecodeFailed = false
    /**
     * clearMotion resets this to -1.
     */
    @JvmField @Volatile var motionForceVideoRot = -1   // -1=未设置
}
