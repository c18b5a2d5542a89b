/*
 * Turns the device's model code into a display name, trying a built-in table first, then a large
 * table read from assets, then a test of the code's shape. Both tables are keyed by the model code
 * upper-cased with spaces removed. Table hits and directly shown names get the manufacturer
 * prefixed unless they already start with it. The built-in table is filled once when the object
 * initializes, while the assets table is loaded on the first lookup that misses and then cached
 * for the process. Only marketName, modelCode and brand are public, and they read Build fields on
 * every call.
 */
package com.ixleza.watermark

import android.os.Build

/**
 * 设备市场名查表。
 * 命中查表 → 市场名（补品牌前缀）；未命中且不像机型代号 → 直显；
 * 否则 → 品牌+代号兜底，并打日志。
 */
object DeviceNames {

    // model code → 市场名（code 大写去空格做 key）
    private val MAP = HashMap<String, String>(260)

    /**
     * Runs once on first access to the object, so MAP is complete before any lookup; every entry
     * goes through put, which normalizes its key, and a later put with the same normalized key
     * overwrites the earlier name.
     */
    init {
        // vivo / iQOO
        put("V1914A", "iQOO Neo")
        put("V1936A", "iQOO Neo 855")
        put("V1955A", "iQOO 3")
        put("V2024A", "iQOO Neo3")
        put("V2025A", "iQOO Z1")
        put("V2055A", "iQOO 5")
        put("V2081A", "iQOO 7")
        put("V2118A", "iQOO Neo5")
        put("V2171A", "iQOO 8")
        put("V2199A", "iQOO Neo7")
        put("V2231A", "iQOO Neo7 竞速版")
        put("V2301A", "iQOO 11")
        put("V2302A", "iQOO Neo8")
        put("V2303A", "iQOO Neo8 Pro")
        put("V2329A", "iQOO 12")
        put("V2338A", "iQOO 12 Pro")
        put("V2218A", "iQOO Z5")
        put("V2166A", "iQOO Z5x")
        put("V2245A", "iQOO Z6")
        put("V2243A", "iQOO Z7")
        put("V2271A", "iQOO Z8")
        put("V2249A", "iQOO 11S")
        put("V2308A", "iQOO Neo9")
        put("V2307A", "iQOO Neo9 Pro")
        put("V2401A", "iQOO 12S")
        put("V2330A", "iQOO Z9 Turbo")
        put("V1824A", "iQOO")
        put("V1824BA", "iQOO")
        put("V1950A", "vivo X30")
        put("V2001A", "vivo X50")
        put("V2056A", "vivo X60")
        put("V2109A", "vivo X60 Pro")
        put("V2133A", "vivo X70")
        put("V2104A", "vivo X70 Pro")
        put("V2183A", "vivo X80")
        put("V2145A", "vivo X80 Pro")
        put("V2241A", "vivo X80")
        put("V2242A", "vivo X90")
        put("V2217A", "vivo X90 Pro")
        put("V2244A", "vivo X90 Pro+")
        put("V2309A", "vivo X100")
        put("V2306A", "vivo X100 Pro")
        put("V2323A", "vivo X100S")
        put("V2324A", "vivo X200")
        put("V2325A", "vivo X200 Pro")
        put("V2326A", "vivo X200 Pro mini")
        put("V1930A", "vivo Y3")
        put("V2034A", "vivo Y52s")
        put("V2068A", "vivo Y31s")
        put("V2168A", "vivo Y76s")
        put("V2254A", "vivo S15")
        put("V2270A", "vivo S16")
        put("V2318A", "vivo S18")
        put("V2300A", "vivo S19")
        put("V2028A", "vivo X60t")
        // 小米 / Redmi
        put("MI 9", "Xiaomi 9")
        // Keys written with a space are stored without it, so a code reported with or without the
        // space finds the entry; several codes may map to the same name.
        put("MI 10", "Xiaomi 10")
        put("M2001J2C", "Xiaomi 10")
        put("M2102K1C", "Xiaomi 11")
        put("2201123C", "Xiaomi 12")
        put("2211133C", "Xiaomi 13")
        put("23127PN0CC", "Xiaomi 14")
        put("24031PN0DC", "Xiaomi 15")
        put("M2011K2C", "Xiaomi 11 Ultra")
        put("2203121C", "Xiaomi 12S Ultra")
        put("2304FPN6DC", "Xiaomi 13 Ultra")
        put("24030PN60G", "Xiaomi 14 Ultra")
        put("M2007J3SC", "Redmi K30S")
        put("M2012K11AC", "Redmi K40")
        put("22021211RC", "Redmi K50")
        put("22127RK46C", "Redmi K60")
        put("23117RK66C", "Redmi K70")
        put("24069RA21C", "Redmi K70 Ultra")
        put("M1901F9E", "Redmi Note 7")
        put("M2010J19SC", "Redmi Note 9 Pro")
        put("21091116AC", "Redmi Note 11 Pro")
        put("22101316C", "Redmi Note 12 Pro")
        put("23090RA98C", "Redmi Note 13 Pro")
        // 华为 / 荣耀
        put("ELS-AN00", "Huawei P40 Pro")
        put("ANA-AN00", "Huawei P40")
        put("TAS-AN00", "Huawei Mate 30")
        put("LIO-AN00", "Huawei Mate 30 Pro")
        put("NOH-AN00", "Huawei Mate 40 Pro")
        put("ALN-AL00", "Huawei Mate 60 Pro")
        put("BAL-AL00", "Huawei P50 Pro")
        put("ADY-AN00", "Huawei Pura 70")
        put("BMH-AN10", "Honor 30")
        put("YOK-AN10", "Honor V40")
        put("ELZ-AN10", "Honor Magic3")
        put("PGT-AN00", "Honor Magic5 Pro")
        put("BVL-AN16", "Honor Magic6 Pro")
        put("ANY-AN00", "Honor X10")
        // OnePlus / OPPO / realme
        put("PHB110", "OnePlus 11")
        put("PJD110", "OnePlus 12")
        put("PKX110", "OnePlus 13")
        put("KB2000", "OnePlus 8T")
        put("IN2020", "OnePlus 8 Pro")
        put("LE2123", "OnePlus 9 Pro")
        put("NE2210", "OnePlus 10 Pro")
        put("PGEM10", "OPPO Find X6 Pro")
        put("PJE110", "OPPO Find X7")
        put("PZB110", "OPPO Find X8 Pro")
        put("PENM00", "OPPO Reno5 Pro")
        put("PDSM00", "OPPO Reno6 Pro")
        put("RMX3360", "realme GT2 Pro")
        put("RMX3820", "realme GT5 Pro")
        put("RMX2202", "realme Q2 Pro")
        // Samsung
        put("SM-G9910", "Galaxy S21")
        put("SM-G9980", "Galaxy S21 Ultra")
        put("SM-S9080", "Galaxy S22 Ultra")
        put("SM-S9180", "Galaxy S23 Ultra")
        put("SM-S9280", "Galaxy S24 Ultra")
        put("SM-S9380", "Galaxy S25 Ultra")
        put("SM-F9460", "Galaxy Z Fold5")
        put("SM-F7310", "Galaxy Z Flip5")
    }

    // Build.MODEL（机型代号），去首尾空白
    fun modelCode(): String = (Build.MODEL ?: "").trim()

    // Build.MANUFACTURER 去首尾空白并首字母大写
    fun brand(): String {
        val raw = (Build.MANUFACTURER ?: "").trim()
        // An empty manufacturer stays empty, and marketName then falls back to its fixed text via
        // ifBlank.
        if (raw.isEmpty()) return raw
        // Only the first character changes, and only if it is lower-case: acme becomes Acme, while
        // ACME or Acme stay as they are.
        return raw.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.US) else it.toString() }
    }

    /**
     * This key rule must stay identical to the one marketName builds, or built-in entries stop
     * matching; for example a code given as mi 9 is stored under MI9.
     */
    private fun put(code: String, name: String) { MAP[code.uppercase(java.util.Locale.US).replace(" ", "")] = name }

    // assets/device_names.json 机型表（懒加载），查询优先级在内置表之后。
    @Volatile private var assetsMap: Map<String, String>? = null
    /**
     * Double-checked lazy load: the volatile read avoids locking once the map exists, and the
     * second check inside the lock keeps two threads from both parsing the file.
     */
    private fun assetsMap(): Map<String, String> {
        assetsMap?.let { return it }
        synchronized(this) {
            assetsMap?.let { return it }
            val m = HashMap<String, String>(12000)
            // Any failure while opening or parsing is logged, and m is still cached with whatever
            // entries were added before the failure, so the file is not read again in this
            // process.
            runCatching {
                val txt = App.appContext.assets.open("device_names.json").bufferedReader().use { it.readText() }
                val o = org.json.JSONObject(txt)
                val ks = o.keys()
                // Keys are stored exactly as in the file, so only keys that are already upper-case
                // with no spaces can match the normalized lookup key.
                while (ks.hasNext()) { val k = ks.next(); m[k] = o.getString(k) }
            }.onFailure {
                DebugLog.log("DEVICE", "assets 机型表加载失败 ${it.javaClass.simpleName}: ${it.message}")
            }
            assetsMap = m
            return m
        }
    }

    // 市场名未以品牌开头时补品牌前缀
    private fun prefixBrand(manufacturer: String, name: String): String {
        val m = manufacturer.trim()
        // The check ignores case: with manufacturer acme, the name X1 becomes acme X1, while ACME
        // X1 is returned unchanged.
        if (m.isBlank() || name.startsWith(m, ignoreCase = true)) return name
        return "$m $name".trim()
    }

    /** 市场名；查不到回退代号，代号为空回退品牌 */
    fun marketName(): String {
        val code = modelCode()
        // With no model code, the capitalized manufacturer is returned, or My Phone if that is
        // blank too.
        if (code.isBlank()) return brand().ifBlank { "My Phone" }
        // Table hits and directly shown names get this raw manufacturer as their prefix, not the
        // capitalized brand().
        val rawM = (Build.MANUFACTURER ?: "").trim()
        val key = code.uppercase(java.util.Locale.US).replace(" ", "")
        // 1) 内置常用表（优先于 assets）
        MAP[key]?.let { return prefixBrand(rawM, it).also { r -> DebugLog.throttleLog("DEVICE", "机型命中内置表: $code -> $r", 5000L) } }
        // 2) assets 大表（同样补品牌前缀）
        assetsMap()[key]?.let { return prefixBrand(rawM, it).also { r -> DebugLog.throttleLog("DEVICE", "机型命中 assets 表: $code -> $r", 5000L) } }
        // 3) 两表都未命中：不像机型代号的当市场名直显
        if (!MODEL_CODE_RE.matches(code)) {
            // The regex must match the whole code; a name with spaces, such as My Device 5,
            // matches none of the patterns and is shown as it is, with the manufacturer prefixed.
            return prefixBrand(rawM, code).also { r -> DebugLog.throttleLog("DEVICE", "机型为市场名直显: $r", 5000L) }
        }
        val b = brand()
        // Only code-like values reach this line: with brand Acme, the code SM-X100 becomes Acme
        // SM-X100, while a code that already contains acme in any case is returned alone.
        val r = if (b.isNotBlank() && !code.contains(b, ignoreCase = true)) "$b $code".trim() else code
        DebugLog.throttleLog("DEVICE", "机型查表未命中回退: $r", 5000L)
        return r
    }

    // 机型代号形态：整串全匹配才视为代号（回退时带品牌），其余当市场名直显。
    private val MODEL_CODE_RE = Regex(
        "^(" +
            "V\\d{4}[A-Z]{0,2}" +
            "|SM-[A-Za-z0-9]+" +
            "|PH[A-Z]{2}\\d{3}" +
            "|P[A-Z]{3}M\\d{2}" +
            "|CPH\\d{4}" +
            "|KB\\d{4}" +
            "|IN\\d{4}" +
            "|LE\\d{4}" +
            "|NE\\d{4}" +
            "|PHB\\d{3}" +
            "|RMX\\d{4}" +
            "|XT\\d{4}" +
            "|LM-\\w+" +
            "|XQ-\\w+" +
            "|[A-Z]{3}-\\w+" +
            "|M\\d{4}[A-Z0-9]{2,}" +
            "|RM\\d{4}" +
            "|M\\d{4}I\\d{4}" +
            "|TA-\\w+|TE-\\w+" +
            "|RM\\d{3,5}|CP\\d{4}|IT\\d{4}|HI\\d{4}|SC-\\w+|HU\\d{4}|AS\\d{4}|AR\\d{4}|W-\\d{4}" +
            "|201\\d{4}" +
            "|A\\d{4}[A-Z]{2}" +
            "|K\\d{4}" +
            "|N\\d{4}[A-Z0-9]{2,}" +
            "|T\\d{3}[A-Z0-9]{2,}" +
            "|MZ\\d{4}" +
            "|GM\\d{4}" +
            "|E\\d{3}[A-Z0-9]{2,}" +
            "|230\\d{5,}|240\\d{5,}" +
            "|220\\d{5,}|210\\d{5,}" +
            "|M20\\d{2}[A-Z0-9]{2,}" +
        ")$",
    )
}
