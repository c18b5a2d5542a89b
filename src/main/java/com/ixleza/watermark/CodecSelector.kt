/*
 * Builds ordered lists of installed video decoders and returns a decoder that has already been
 * configured. createConfiguredDecoder first tries the platform default for the MIME type. It then
 * walks the candidates from videoDecoderCandidates, optionally putting hardware names first,
 * creating and configuring each one and releasing any that fail. Every failure becomes null, so
 * callers only need a null check.
 */
package com.ixleza.watermark

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface

/** 解码器候选：本机可用、且 MIME 匹配的多个解码器，优先 Google 软解。 */
object CodecSelector {
    fun videoDecoderCandidates(srcMime: String?): List<String> {
        val out = ArrayList<String>(16)
        // If listing codecs throws, the method returns whatever was collected so far, possibly an
        // empty list, instead of failing.
        runCatching {
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            for (info in codecList.codecInfos) {
                if (info.isEncoder) continue
                // A null srcMime accepts any decoder that advertises a video type; otherwise the
                // type must match exactly.
                val ok = info.supportedTypes.any { it.startsWith("video/") && (srcMime == null || it == srcMime) }
                if (ok) out.add(info.name)
            }
        }
        // sortedBy is stable, so equal ranks keep MediaCodecList order. For example,
        // c2.android.avc.decoder ranks 0, c2.qti.avc.decoder ranks 1, and a name without these
        // markers ranks 2.
        return out.sortedBy {
            val n = it.lowercase(java.util.Locale.ROOT)
            when {
                "c2.android" in n || "omx.google" in n || "soft" in n -> 0
                "c2." in n || "omx." in n -> 1
                else -> 2
            }
        }
    }
    /**
     * Drops every rank-0 software name, leaving the remaining names in their sorted order.
     */
    fun hardwareDecoderCandidates(srcMime: String?): List<String> =
        videoDecoderCandidates(srcMime).filterNot {
            val l = it.lowercase(java.util.Locale.ROOT)
            "c2.android" in l || "omx.google" in l || "soft" in l
        }
    /**
     * codecName 为空时按 MIME 创建默认解码器，否则按名称创建；失败返回 null。
     */
    fun createDecoder(srcMime: String?, codecName: String?): MediaCodec? {
        if (codecName.isNullOrEmpty()) {
            // OS 默认选择
            return runCatching { srcMime?.let(MediaCodec::createDecoderByType) }.getOrNull()
        }
        return runCatching { MediaCodec.createByCodecName(codecName) }.getOrNull()
    }
    /**
     * 创建+configure 一步到位。失败时尝试多个候选：
     *  1. 默认（OS selection）；
     *  2. 按 candidates 顺序试（最多 [maxCandidates] 个）；
     * 任何一步 configure 抛错都会自动 release 半成品并继续。
     */
    fun createConfiguredDecoder(
        srcMime: String?,
        format: MediaFormat,
        surface: Surface?,
        flags: Int,
        preferHardwareFirst: Boolean = false,
        maxCandidates: Int = 3,
    ): MediaCodec? {
        // 1) 默认路线
        val first = createDecoder(srcMime, null)
        if (first != null) {
            val ok = runCatching {
                first.configure(format, surface, null, flags)
                true
            }.getOrDefault(false)
            if (ok) return first
            // The unconfigured codec is released before the next attempt so it does not hold
            // decoder resources.
            runCatching { first.release() }
        }
        // 2) 按候选列表依次尝试
        val candidates = videoDecoderCandidates(srcMime)
        // Hardware names come first, followed by the remaining software names in their ranked
        // order.
        val ordered = if (preferHardwareFirst) {
            val hw = hardwareDecoderCandidates(srcMime)
            (hw + candidates.filterNot { it in hardwareDecoderCandidates(srcMime) })
        } else candidates
        // Only decoders that were actually created count toward maxCandidates, so names that fail
        // to create are skipped for free.
        var tried = 0
        for (name in ordered) {
            if (tried >= maxCandidates) break
            val dec = createDecoder(srcMime, name) ?: continue
            tried++
            val ok = runCatching {
                dec.configure(format, surface, null, flags)
                true
            }.getOrDefault(false)
            if (ok) {
                DebugLog.log("DECODE", "默认解码器不可用，候选兜底命中 ${dec.name}")
                return dec
            }
            runCatching { dec.release() }
        }
        return null
    }
}
