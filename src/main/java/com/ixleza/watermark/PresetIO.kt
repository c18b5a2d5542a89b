/*
 * Exports the editor's current parameters as indented JSON carrying a fixed app marker, a version
 * number and the active plan, and restores them by reflecting over the declared fields of Params.
 * Reading and writing mirror each other: only Int, Float, Boolean and String fields are carried,
 * keyed by field name, and each field runs in its own runCatching so one bad value does not stop
 * the rest. Import fills a fresh Params, rebuilds warp, overrides layout, dark mode and date with
 * current values, then sanitizes it and copies it into the shared EditorState. Local presets are
 * this same export text, stored as files under filesDir/presets.
 */
package com.ixleza.watermark

import android.content.Context
import java.io.File
import java.lang.reflect.Field
import org.json.JSONObject

/**
 * 全套参数的预设导入导出。
 *
 * 把 [EditorState.Params] 的全部字段导出为 JSON 文本；导入时校验 app 标识，逐字段还原。
 * JSON 可直接分享，也可存到本地预设列表（[saveLocal]/[loadLocal]/[listLocal]/[deleteLocal]）。
 */
object PresetIO {

    /**
     * Import checks only the app key against this value; text without it is rejected before any
     * field is read.
     */
    private const val MAGIC = "LiquidGlassWatermarkPreset"
    private const val VERSION = 1

    /**
     * Because fields are found by reflection, any field of a supported type that is added to
     * Params is exported and imported with no other change, using its field name as the JSON key.
     */
    private fun paramFields(): Array<Field> =
        EditorState.Params::class.java.declaredFields

    private fun writeParams(p: EditorState.Params): JSONObject {
        val o = JSONObject()
        for (f in paramFields()) {
            runCatching {
                f.isAccessible = true
                // Fields of any other type are skipped without error.
                when (val v = f.get(p)) {
                    is Int -> o.put(f.name, v)
                    is Float -> o.put(f.name, v.toDouble())
                    is Boolean -> o.put(f.name, v)
                    is String -> o.put(f.name, v)
                }
            }
        }
        return o
    }

    private fun readParams(dst: EditorState.Params, o: JSONObject) {
        for (f in paramFields()) {
            runCatching {
                // A missing key leaves the default that Params() gave the field, so presets with
                // fewer keys still load.
                if (!o.has(f.name)) return@runCatching
                f.isAccessible = true
                when (f.type) {
                    // getInt throws on a value it cannot convert; the surrounding runCatching
                    // skips just this field.
                    Int::class.javaPrimitiveType -> f.setInt(dst, o.getInt(f.name))
                    Float::class.javaPrimitiveType -> {
                        val d = o.getDouble(f.name).toFloat()
                        // A double too large for Float turns infinite here and is dropped, as is
                        // NaN, so the default stays.
                        if (!d.isInfinite() && !d.isNaN()) f.setFloat(dst, d)
                    }
                    Boolean::class.javaPrimitiveType -> f.setBoolean(dst, o.getBoolean(f.name))
                    String::class.java -> f.set(dst, o.getString(f.name))
                }
            }
        }
    }

    /** 导出当前全部参数为 JSON 文本。 */
    fun exportCurrent(): String {
        val root = JSONObject()
        root.put("app", MAGIC)
        root.put("version", VERSION)
        root.put("plan", EditorState.activePlan)
        root.put("params", writeParams(EditorState.params))
        return root.toString(2)
    }

    /** 导入预设：校验 app 标识后逐字段还原。 */
    fun import_(ctx: Context, text: String): Boolean = runCatching {
        val root = JSONObject(text)
        // Text whose app key differs from MAGIC returns false and leaves the editor untouched.
        if (root.optString("app") != MAGIC) return false
        val pj = root.optJSONObject("params") ?: return false
        val p = EditorState.Params()
        readParams(p, pj)
        // For example, a preset with edgeWarp 30 and innerWarp 70 but no warp key gets warp 70
        // before deriveWarp runs.
        if (pj.has("warp")) p.deriveWarp() else {
            // 仅有 edgeWarp/innerWarp 时，warp 取两者的高者
            p.warp = maxOf(p.edgeWarp, p.innerWarp).coerceIn(0, 100)
            p.deriveWarp()
        }
        p.layoutMode = EditorState.params.layoutMode          // 保留当前布局模式
        // Dark mode and date come from the device and the moment of import, not from the preset.
        p.darkMode = darkModeState
        p.dateText = EditorState.nowString()
        p.sanitizeInPlace()
        // The shared state changes only after every earlier step succeeds; an exception before
        // this line returns false and leaves EditorState as it was.
        EditorState.params.copyFrom(p)
        EditorState.persist(ctx)
        true
    }.getOrDefault(false)

    // ---------------- 本地预设列表 ----------------

    private fun presetDir(ctx: Context): File =
        File(ctx.filesDir, "presets").apply { runCatching { mkdirs() } }

    /**
     * Example: " my/preset:1 " trims to "my/preset:1" and filters to "mypreset1"; path separators
     * never survive, and an empty result becomes "preset".
     */
    private fun safeName(raw: String): String {
        val s = raw.trim().filter { it.isLetterOrDigit() || it in "_- .()" }
        return if (s.isBlank()) "preset" else s
    }

    fun saveLocal(ctx: Context, name: String): Boolean = runCatching {
        // Saving under a name that already exists overwrites that file, and two raw names that
        // sanitize alike share one file.
        val f = File(presetDir(ctx), "${safeName(name)}.json")
        f.writeText(exportCurrent())
        true
    }.getOrDefault(false)

    fun listLocal(ctx: Context): List<String> = runCatching {
        // Newest first by modification time; a missing directory or any error gives an empty list.
        presetDir(ctx).listFiles { f -> f.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.map { it.nameWithoutExtension } ?: emptyList()
    }.getOrDefault(emptyList())

    fun loadLocal(ctx: Context, name: String): Boolean = runCatching {
        val f = File(presetDir(ctx), "${safeName(name)}.json")
        // The stored text goes through import_, so it is validated exactly like pasted text.
        if (!f.exists()) false else import_(ctx, f.readText())
    }.getOrDefault(false)

    fun deleteLocal(ctx: Context, name: String): Boolean = runCatching {
        // Returns false when the file does not exist.
        File(presetDir(ctx), "${safeName(name)}.json").delete()
    }.getOrDefault(false)

    /**
     * 把当前预设写成可分享的临时文件并返回该文件。
     */
    fun shareFile(ctx: Context, name: String = "my_preset"): File {
        // The file is rewritten on every call; unlike the other methods here, a write failure
        // throws to the caller.
        val out = File(File(ctx.cacheDir, "share").apply { runCatching { mkdirs() } },
            "liquidglass_${safeName(name)}.lgp.json")
        out.writeText(exportCurrent())
        return out
    }
}
