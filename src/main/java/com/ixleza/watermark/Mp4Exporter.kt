/*
 * Re-encodes an MP4 with a per-frame watermark, either through GpuMp4Exporter when a renderer is
 * supplied or by decoding each frame to a Bitmap, converting it to YUV and feeding a MediaCodec
 * encoder whose output is muxed with passthrough source audio. export prepares a local source
 * file, probes its size, rotation, frame rate and bitrate, and builds an ordered list of encoder
 * candidates. It then calls exportWithEncoder for each candidate until one returns, moving on only
 * when an encoder stalls. exportWithEncoder writes to a .tmp file, checks the output's duration
 * and audio track, then renames it. The lookup tables, pxBuf and yuvBuf are object state shared by
 * every call, and lastFailReason carries the failure text back to callers.
 */
package com.ixleza.watermark

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object Mp4Exporter {

    /** 最近一次导出失败的诊断信息 */
    @Volatile var lastFailReason = ""

    /**
     * Thrown only when the encoder stops accepting input, in feed or while waiting for the
     * end-of-stream input slot. export catches it to try the next candidate, while any other
     * Throwable ends the export.
     */
    private class EncoderDeadException(reason: String) : Exception(reason)

    // Bitmap → NV12/I420 的查表系数（BT.601），缓冲复用免 GC。
    private val redToY = IntArray(256); private val greenToY = IntArray(256); private val blueToY = IntArray(256)
    private val redToU = IntArray(256); private val greenToU = IntArray(256); private val blueToU = IntArray(256)
    private val redToV = IntArray(256); private val greenToV = IntArray(256); private val blueToV = IntArray(256)
    /**
     * Each table entry holds coefficient times channel value, for example redToY[200] = 13200. A
     * pixel then needs only three lookups and adds per component, and the sum is scaled back with
     * shr 8.
     */
    init {
        for (i in 0..255) {
            redToY[i] = 66 * i; greenToY[i] = 129 * i; blueToY[i] = 25 * i
            redToU[i] = -38 * i; greenToU[i] = -74 * i; blueToU[i] = 112 * i
            redToV[i] = 112 * i; greenToV[i] = -94 * i; blueToV[i] = -18 * i
        }
    }
    /**
     * Grows only when a frame has more pixels than it holds and never shrinks, so it is reused for
     * every later frame.
     */
    private var pxBuf = IntArray(0)
    /**
     * Also grows only, so it can be longer than the current frame's w*h*3/2 bytes. For that reason
     * feed passes an explicit size to the encoder instead of the array length.
     */
    private var yuvBuf = ByteArray(0)

    /**
     * MP4 → onFrame(加水印 Bitmap) → 重编码 MP4。
     *  - watermarkRenderer 非空且无 prefixFrame 时先尝试 GpuMp4Exporter，失败回退逐帧 Bitmap 路径。
     *  - 逐帧路径按候选编码器依次尝试；编码器卡死则换下一个。
     * 返回 File 即成功；失败返回 null + lastFailReason。
     */
    fun export(
        ctx: Context,
        mp4: ByteArray,
        userRot: Int,
        onFrame: (Bitmap) -> Bitmap,
        onProgress: (Int) -> Unit,
        prefixFrame: Bitmap? = null,      // 非空 → 在视频前插 prefixDurationMs 毫秒的停顿帧
        prefixDurationMs: Int = 500,
        codec: String = "video/avc",      // 输出编码：AVC(H.264) / HEVC(H.265)
        srcUri: Uri? = null,
        forceVideoRotation: Int = -1,
        reuseOutput: Boolean = false,    // onFrame 直接复用输入帧 Bitmap → 跳过 recycle()
        // 非 null 且无 prefix → 先走 GpuMp4Exporter，失败回退逐帧路径。
        watermarkRenderer: WatermarkEditorView? = null,
        isCancelled: () -> Boolean = { false },  // 取消后 GPU 失败不再回退
        includeAudio: Boolean = true,
        maxDurationMs: Long = 0L
    ): File? {
        // Cleared so a reason left over from an earlier call is not reported for this one.
        lastFailReason = ""
        // 源视频来源：file:// 直接用；其他 Uri 复制到缓存；否则把 mp4 bytes 写入缓存。
        var ownLocal = false
        val tmp: File? = try {
            if (srcUri != null && srcUri.scheme.equals("file", ignoreCase = true)) {
                File(srcUri.path ?: srcUri.toString())
            } else if (srcUri != null) {
                val f = File(ctx.cacheDir, "lgw_local_${System.currentTimeMillis()}.mp4")
                val copied = MotionDecoder.copyUriToFile(ctx, srcUri, f)
                // A copy that reports success but produces an empty file is treated as a failure.
                if (copied && f.length() > 0L) { ownLocal = true; f } else {
                    runCatching { f.delete() }
                    lastFailReason = MotionDecoder.lastFailReason.ifBlank { "源视频读取失败" }
                    return null
                }
            } else {
                val f = File(ctx.cacheDir, "lgw_mux_${System.currentTimeMillis()}.mp4"); f.writeBytes(mp4); ownLocal = true; f
            }
        } catch (t: Throwable) { lastFailReason = "源视频准备失败：${t.message}"; null }
        // When preparation threw, the catch above has already set lastFailReason.
        tmp ?: return null
        // Later decode calls read this local file through its Uri rather than the caller's srcUri.
        val localUri = Uri.fromFile(tmp)
        val src = tmp.absolutePath
        // 探测源封装：首个视频轨的 fps/bitrate/尺寸/旋转。
        var fps = 0; var fW = 0; var fH = 0; var srcRot = 0; var sourceBitrate = 0
        // Only the first video track is probed. Each key is read in its own runCatching with 0 as
        // the default, so one missing key does not discard the others.
        try {
            val probe = MediaExtractor(); try {
                probe.setDataSource(src)
                for (ti in 0 until probe.trackCount) { val fmt = probe.getTrackFormat(ti); val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                    if (mime.startsWith("video/")) { fps = runCatching { fmt.getInteger(MediaFormat.KEY_FRAME_RATE) }.getOrDefault(0); sourceBitrate = runCatching { fmt.getInteger(MediaFormat.KEY_BIT_RATE) }.getOrDefault(0); fW = runCatching { fmt.getInteger(MediaFormat.KEY_WIDTH) }.getOrDefault(0); fH = runCatching { fmt.getInteger(MediaFormat.KEY_HEIGHT) }.getOrDefault(0); srcRot = runCatching { fmt.getInteger(MediaFormat.KEY_ROTATION) }.getOrDefault(0); break } }
            } finally { runCatching { probe.release() } }
        } catch (_: Throwable) {}
        onProgress(10)
        // Decoding runs only when the container gave no usable size. If it fails, probedFrames is
        // null and the size check below rejects the file.
        val probedFrames = if (fW <= 0 || fH <= 0) {
            // 封装未给出尺寸时解码首帧取尺寸与旋转。
            runCatching {
                MotionDecoder.decode(ctx, ByteArray(0), 8192, 240, 1, 20_000, 1, forceVideoRotation, localUri)
            }.getOrNull()
        } else null
        val probedFrame = probedFrames?.frames?.firstOrNull()
        // A decoded frame's size is used directly as the output size, without the rotation swap
        // applied to container sizes below.
        if (probedFrame != null) { fW = probedFrame.width; fH = probedFrame.height; srcRot = probedFrames!!.rotation }
        // The probe frames are needed only for their size, so they are recycled at once.
        probedFrames?.frames?.forEach { runCatching { if (!it.isRecycled) it.recycle() } }
        onProgress(12)
        // A frame rate above 240 is rejected. A missing or zero frame rate is estimated from
        // sample timestamps, for example 0 becomes 30 when 61 samples span 2 s.
        if (fps !in 1..240) {
            if (fps > 240) {
                if (ownLocal) runCatching { tmp.delete() }
                lastFailReason = "源视频帧率 $fps fps 超出当前编码路径支持范围（1–240 fps），已拒绝降帧"
                return null
            }
            val estimatedFps = estimateSourceFrameRate(tmp)
            if (estimatedFps == null) {
                if (ownLocal) runCatching { tmp.delete() }
                lastFailReason = "源视频未提供有效帧率，且无法从样本时间戳估算；已拒绝默认改为 30 fps"
                return null
            }
            fps = estimatedFps
        }
        // Reached after both the container probe and the decode fallback have had their chance to
        // fill the size.
        if (fW <= 0 || fH <= 0) {
            if (ownLocal) tmp.delete()
            lastFailReason = "视频尺寸异常"; return null
        }
        // 编码器以旋转后的显示画幅为目标；用户再选横/竖屏时二次换轴。
        var encW: Int; var encH: Int
        if (probedFrame != null) { encW = fW; encH = fH }
        else {
            // The default forceVideoRotation of -1 keeps the container's rotation value.
            if (forceVideoRotation >= 0) srcRot = forceVideoRotation
            srcRot = MotionDecoder.normalizeVideoRotation(srcRot, fW, fH)
            // A quarter-turn rotation swaps the axes, for example a stored 1920x1080 with rotation
            // 90 gives encW 1080 and encH 1920.
            encW = if (srcRot % 180 != 0) fH else fW
            encH = if (srcRot % 180 != 0) fW else fH
        }
        // Folds any userRot into 0..359, for example -90 becomes 270. An odd quarter-turn swaps
        // the axes again, so 1080x1920 with userRot 90 becomes 1920x1080.
        val normalizedUserRotation = ((userRot % 360) + 360) % 360
        if (normalizedUserRotation % 180 != 0) { val t = encW; encW = encH; encH = t }
        // 4:2:0 chroma is half size on both axes, and argbToYuv420 pairs rows and columns. Odd
        // dimensions are therefore rejected rather than cropped or scaled.
        if (encW % 2 != 0 || encH % 2 != 0) {
            if (ownLocal) runCatching { tmp.delete() }
            lastFailReason = "源视频尺寸 ${encW}x$encH 不能由当前 4:2:0 输出路径原尺寸编码"
            return null
        }
        // HEVC is used only when it was requested and an encoder is found for a 2x2 probe format.
        // Otherwise, or if the lookup throws, AVC is used.
        var realCodec = "video/avc"
        try {
            if (codec == "video/hevc" && MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findEncoderForFormat(MediaFormat.createVideoFormat(codec, 2, 2)) != null) {
                realCodec = codec
            }
        } catch (_: Throwable) {}
        // 列出支持该编码的全部编码器及是否硬件编码。
        val allEnc = ArrayList<Pair<String, Boolean>>()
        // Every encoder that lists the chosen mime type is recorded with a hardware flag.
        runCatching {
            for (ci in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                if (!ci.isEncoder) continue
                if (!ci.supportedTypes.contains(realCodec)) continue
                // From API 29 the platform flag is used. Before that, a name without "google" or
                // "c2.android" counts as hardware.
                val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ci.isHardwareAccelerated
                } else {
                    !ci.name.contains("google", ignoreCase = true) && !ci.name.contains("c2.android", ignoreCase = true)
                }
                allEnc.add(ci.name to hw)
            }
        }
        // The default encoder is created and released at once, only to learn its name.
        val defProbe = runCatching { MediaCodec.createEncoderByType(realCodec) }.getOrNull()
        val defName = defProbe?.name
        runCatching { defProbe?.release() }
        // Looks the default's name up in allEnc. If it is absent, the name test decides, and a
        // null name counts as not hardware.
        val defIsHw = allEnc.firstOrNull { it.first == defName }?.second
            ?: (defName != null && !defName.contains("google", ignoreCase = true)
                && !defName.contains("c2.android", ignoreCase = true))
        // 候选顺序：默认硬编（""）→ 其余硬编（至多 3 个）→ 默认 → 软编，最多 6 个。
        val candidates = ArrayList<String>()
        // An empty string means createEncoderByType in exportWithEncoder, so it stands for the
        // default encoder.
        if (defIsHw) candidates.add("")
        val hwNames = allEnc.filter {
            it.second && !it.first.contains("google", ignoreCase = true) && !it.first.contains("c2.android", ignoreCase = true)
        }
        // Stops adding once the list holds 3 entries. For example, with a hardware default A and
        // hardware list [A, B, C, D], the result is "", B, C. A is skipped because "" already
        // stands for it.
        for ((name, _) in hwNames) {
            if (candidates.size >= 3) break
            if (name !in candidates && (!defIsHw || name != defName)) candidates.add(name)
        }
        // When the default is not hardware, it comes after the named hardware encoders, so
        // hardware is tried first.
        if ("" !in candidates && !defIsHw) candidates.add("")
        // This filter is the exact negation of hwNames, so every listed encoder falls into exactly
        // one of the two groups.
        val otherEncs = allEnc.filter {
            !(it.second && !it.first.contains("google", ignoreCase = true) && !it.first.contains("c2.android", ignoreCase = true))
        }
        // The default's own name is skipped because "" already covers it. The list is then cut to
        // 6 entries.
        for (it in otherEncs) {
            if (it.first !in candidates && it.first != defName) candidates.add(it.first)
        }
        if (candidates.size > 6) candidates.subList(6, candidates.size).clear()
        // The GPU path runs only without a prefix frame. Both paths turn the frames by the
        // combined source and user rotation, so they come out at encW x encH.
        if (watermarkRenderer != null && prefixFrame == null) {
            onProgress(8)
            val gpuOut = File(ctx.cacheDir, "lgw_gpu_${System.currentTimeMillis()}.mp4")
            var gpuFailReason: String? = null
            val t0 = System.currentTimeMillis()
            val gpuResult: GpuMp4Exporter.Result? = runCatching {
                GpuMp4Exporter.export(
                    ctx, tmp, gpuOut, encW, encH, fps, (srcRot + normalizedUserRotation) % 360, realCodec,
                    watermarkRenderer, onProgress, isCancelled, true, includeAudio, maxDurationMs
                )
            }.onFailure { gpuFailReason = "${it.javaClass.simpleName}: ${it.message}" }.getOrNull()
            // Success needs a result, an existing file and more than 1024 bytes. Anything less
            // falls through to the cancellation check or the fallback.
            if (gpuResult != null && gpuOut.exists() && gpuOut.length() > 1024L) {
                // Clamped to 1 ms so the rate below never divides by zero. For example, 300 frames
                // in 5000 ms logs 60 fps.
                val ms = (System.currentTimeMillis() - t0).coerceAtLeast(1L)
                DebugLog.log("ENC", "GPU 导出成功 frames=${gpuResult.frames} 时长=${gpuResult.durationMs}ms 耗时=${ms}ms 速率=${gpuResult.frames * 1000 / ms}fps")
                if (ownLocal) runCatching { tmp.delete() }
                onProgress(100)
                return gpuOut
            }
            // After a cancellation, null is returned with lastFailReason still empty and without
            // trying the per-frame path.
            if (isCancelled()) {
                DebugLog.log("ENC", "GPU 导出已取消，不回退")
                runCatching { gpuOut.delete() }
                if (ownLocal) runCatching { tmp.delete() }
                return null
            }
            val reason = gpuFailReason
                ?: "GPU 未启用或输出无效（size=${runCatching { gpuOut.length() }.getOrDefault(-1L)}）"
            DebugLog.log("ENC", "GPU 路径失败/未启用（原因: $reason）")
            // Wrapped so that failing to show the toast, for example on a thread without a Looper,
            // does not stop the fallback.
            runCatching {
                Toast.makeText(ctx, "GPU 加速导出失败，已用同引擎逐帧路径：$reason", Toast.LENGTH_LONG).show()
            }
            DebugLog.log("ENC", "回退逐帧 Bitmap 路径（同引擎=预览观感，原因: $reason）")
            runCatching { gpuOut.delete() }
            // Progress moves back to 12 because the per-frame path reports from 12 upward.
            onProgress(12)
        }
        // Keeps the last stall reason for the final all-failed message.
        var lastDead = ""
        var triedN = 0
        for (cand in candidates) {
            triedN++
            val outFile = File(ctx.cacheDir, "lgw_export_${System.currentTimeMillis()}_$triedN.mp4")
            try {
                // Source frames are read through localUri, and the byte array passed is empty.
                val r = exportWithEncoder(
                    ctx, tmp, outFile, cand, realCodec, encW, encH, fps, (srcRot + normalizedUserRotation) % 360, onFrame, onProgress,
                    prefixFrame, prefixDurationMs, ByteArray(0), localUri, reuseOutput, includeAudio,
                    maxDurationMs, sourceBitrate
                )
                // Any non-stall result, including null, is returned without trying another
                // candidate. exportWithEncoder has then already set lastFailReason.
                if (ownLocal) runCatching { tmp.delete() }
                return r
            } catch (e: EncoderDeadException) {
                lastDead = e.message ?: "编码器输入阻塞"
                DebugLog.log("ENC", "编码器死亡（$triedN/${candidates.size}）cand=${cand.ifEmpty { "默认" }}：$lastDead，换下一个")
                runCatching { outFile.delete() }
            } catch (t: Throwable) {
                if (ownLocal) runCatching { tmp.delete() }
                lastFailReason = t.message ?: "导出失败"
                runCatching { outFile.delete() }
                return null
            } finally {
                // The partial output that exportWithEncoder writes beside outFile goes with any
                // result; after a finished export it has already been renamed to outFile.
                runCatching { File(outFile.path + ".tmp").delete() }
            }
        }
        // Reached only when every candidate stalled, or when the list was empty and triedN is 0.
        if (ownLocal) runCatching { tmp.delete() }
        lastFailReason = "所有编码器均失败（已试 $triedN 个：$lastDead）"
        return null
    }

    /** 用指定编码器（cand 为空 → 默认）逐帧编码：可选前置停顿帧 → 解码源帧加水印 → 编码混流 → 校验时长/音频后改名为 outFile。
     *  编码器输入卡死抛 EncoderDeadException；其余失败返回 null。 */
    @Throws(EncoderDeadException::class, IOException::class, InterruptedException::class)
    private fun exportWithEncoder(
        ctx: Context, tmp: File?, outFile: File, cand: String, realCodec: String,
        encW: Int, encH: Int, fps: Int, rotation: Int,
        onFrame: (Bitmap) -> Bitmap, onProgress: (Int) -> Unit,
        prefixFrame: Bitmap?, prefixDurationMs: Int, mp4: ByteArray,
        srcUri: Uri? = null, reuseOutput: Boolean = false, includeAudio: Boolean = true,
        maxDurationMs: Long = 0L, sourceBitrate: Int = 0
    ): File? {
        // Encoder, muxer and audio extractor are nullable vars so the finally block can release
        // whichever of them was created.
        var encoder: MediaCodec? = null
        var mux: MediaMuxer? = null
        // Filled from metadata further down. It drives the progress percentage, the decode timeout
        // and the coverage log.
        var durEstMs = 0L
        var audioExt: MediaExtractor? = null
        runCatching { android.os.Process.setThreadPriority(1) }
        try {
            // A creation failure returns null rather than throwing EncoderDeadException, so export
            // stops instead of trying the next candidate.
            val enc = try {
                if (cand.isEmpty()) MediaCodec.createEncoderByType(realCodec) else MediaCodec.createByCodecName(cand)
            } catch (t: Throwable) {
                lastFailReason = "创建编码器失败：${t.message}"
                return null
            }
            encoder = enc
            var encPlanar = false
            try {
                // If the capability lookup fails, the list is empty, usePlanar is false and NV12
                // is configured.
                val caps = runCatching { enc.codecInfo.getCapabilitiesForType(realCodec) }.getOrNull()
                val formats = caps?.colorFormats?.toList() ?: emptyList()
                // 仅在不支持 NV12 而支持 I420 时使用平面格式。
                val usePlanar = !formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    && formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                val efmt = MediaFormat.createVideoFormat(realCodec, encW, encH)
                efmt.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    if (usePlanar) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                )
                efmt.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                efmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                val hevcEnc = realCodec == "video/hevc"
                // For example, 1920x1080 at 30 fps gives 12,441,600 for AVC at 0.2, or 7,464,960
                // for HEVC at 0.12. The product is clamped to Int before conversion.
                val targetBitrate = (encW.toDouble() * encH * fps * (if (hevcEnc) 0.12 else 0.2)).toLong()
                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                // The bitrate is never below the source's bitrate or 3,000,000.
                val bitrate = maxOf(targetBitrate, maxOf(sourceBitrate, 3_000_000))
                efmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                // BT.601 limited range matches the converter, whose luma runs from 16 for black to
                // 235 for white.
                efmt.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC)
                efmt.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
                efmt.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
                // A configure or start failure also returns null, so export does not try another
                // candidate.
                enc.configure(efmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                enc.start()
                encPlanar = usePlanar
            } catch (e: Throwable) {
                lastFailReason = "编码器配置失败：${e.message}"
                return null
            }
            DebugLog.log("ENC", "编码器 ${cand.ifEmpty { "默认" }} planar=$encPlanar ${encW}x$encH")
            // The output is written beside outFile and renamed only after all checks pass. Any
            // leftover from an earlier run is cleared first.
            val tmpOut = File(outFile.parentFile ?: ctx.cacheDir, outFile.name + ".tmp")
            runCatching { tmpOut.delete() }
            val mmux = MediaMuxer(tmpOut.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            mux = mmux
            // Samples are written only after this becomes true, in drainEncoder's format-change
            // branch.
            var muxStarted = false
            var muxTrack = -1
            val encInfo = MediaCodec.BufferInfo()
            var videoPts = 0L
            var prefixPts = 0L
            var audioFormat: MediaFormat? = null
            var audioMuxTrack = -1
            var audioEos = false
            var srcHasAudio = false
            var sourceOriginUs = 0L
            // 源视频轨首个样本时间作为音频对齐起点。
            if (tmp != null) {
                val originExtractor = MediaExtractor()
                try {
                    originExtractor.setDataSource(tmp.absolutePath)
                    for (i in 0 until originExtractor.trackCount) {
                        val mime = originExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                        if (mime != null && mime.startsWith("video/")) {
                            originExtractor.selectTrack(i)
                            sourceOriginUs = originExtractor.sampleTime.coerceAtLeast(0L)
                            break
                        }
                    }
                } finally {
                    originExtractor.release()
                }
            }
            // One 512 KiB direct buffer is cleared and refilled for every audio sample.
            val audioBuf = ByteBuffer.allocateDirect(524288).order(ByteOrder.nativeOrder())
            // The audio extractor is kept as audioExt only when an audio track was selected;
            // otherwise it is released here.
            if (includeAudio && tmp != null && tmp.exists()) {
                runCatching {
                    val ae = MediaExtractor()
                    ae.setDataSource(tmp.absolutePath)
                    for (i in 0 until ae.trackCount) {
                        val f = ae.getTrackFormat(i)
                        val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                        if (m.startsWith("audio/")) {
                            audioFormat = f
                            ae.selectTrack(i)
                            srcHasAudio = true
                            break
                        }
                    }
                    if (srcHasAudio && audioFormat != null) {
                        audioExt = ae
                        DebugLog.log("AUDIO", "首音频sample pts=${ae.sampleTime}us track=${ae.sampleTrackIndex} 视频起点=${sourceOriginUs}us")
                    } else {
                        runCatching { ae.release() }
                    }
                }
                val afLog = audioFormat
                if (afLog != null) {
                    DebugLog.log("AUDIO", "逐帧路径 源音频 mime=${afLog.getString(MediaFormat.KEY_MIME)} → 直通")
                } else {
                    DebugLog.log("AUDIO", "逐帧路径 源无音频轨道")
                }
            }

            // 音频直通：写入 PTS 不超过 upToUs + 200ms 的源音频样本。
            fun drainAudio(upToUs: Long) {
                // Nothing is written until the muxer has started with an audio track, because
                // audioMuxTrack is -1 before that.
                val ae = audioExt ?: return
                if (!muxStarted || audioMuxTrack < 0 || audioEos) return
                try {
                    while (true) {
                        val at = ae.sampleTime
                        if (ae.sampleTrackIndex < 0) { audioEos = true; return }
                        // For example, a sample at 1,050,000 µs with origin 1,000,000 and prefix
                        // 500,000 lands at 550,000. Samples before the video origin are skipped.
                        val audioPts = at - sourceOriginUs + prefixPts
                        if (audioPts < prefixPts) { ae.advance(); continue }
                        // The sample beyond the lookahead is not advanced past, so the next call
                        // starts with it.
                        if (audioPts > upToUs + 200_000L) return
                        audioBuf.clear()
                        val n = ae.readSampleData(audioBuf, 0)
                        if (n < 0) { audioEos = true; return }
                        val ab = MediaCodec.BufferInfo()
                        ab.set(0, n, audioPts, 0)
                        mmux.writeSampleData(audioMuxTrack, audioBuf, ab)
                        ae.advance()
                    }
                } catch (t: Throwable) {
                    DebugLog.log("AUDIO", "音频直通写失败（${t.javaClass.simpleName}: ${t.message}），停止音频")
                    audioEos = true
                }
            }

            // 取出编码输出写入混流器；首次输出格式变化时添加轨道并启动混流。endOfStream 时等待 EOS（最多 15s）。
            fun drainEncoder(endOfStream: Boolean): Boolean {
                // Audio is written up to the current video time before video output, keeping the
                // two tracks interleaved.
                if (muxStarted && audioExt != null && audioMuxTrack >= 0 && !audioEos) drainAudio(videoPts)
                var idleTries = 0
                val drainStart = System.currentTimeMillis()
                // Dequeue timeouts are in microseconds: 50 ms per wait at end of stream, 10 ms
                // otherwise. At 50 ms, 400 idle tries would take 20 s, so the 15 s wall-clock
                // bound usually ends a silent encoder first.
                val drainTimeout = if (endOfStream) 50_000L else 10_000L
                val maxIdle = if (endOfStream) 400 else Int.MAX_VALUE
                while (!endOfStream || System.currentTimeMillis() - drainStart <= 15_000L) {
                    val idx = enc.dequeueOutputBuffer(encInfo, drainTimeout)
                    if (idx >= 0) {
                        val buf = enc.getOutputBuffer(idx)
                        // Output that arrives before the muxer starts is released without being
                        // written.
                        if (buf != null && encInfo.size > 0 && muxStarted) {
                            buf.position(encInfo.offset)
                            buf.limit(encInfo.offset + encInfo.size)
                            mmux.writeSampleData(muxTrack, buf, encInfo)
                        }
                        enc.releaseOutputBuffer(idx, false)
                        idleTries = 0
                        if ((encInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true
                        continue
                    }
                    // MediaMuxer needs every track added before start, so the audio track is added
                    // here together with the video track. If adding audio fails, the file is
                    // video-only, and the audio check after muxing then rejects it when the source
                    // had audio.
                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (!muxStarted) {
                            muxTrack = mmux.addTrack(enc.outputFormat)
                            val af = audioFormat
                            if (audioExt != null && af != null) {
                                audioMuxTrack = runCatching { mmux.addTrack(af) }.getOrElse {
                                    DebugLog.log("AUDIO", "音频直通 addTrack 失败（${af.getString(MediaFormat.KEY_MIME)}：${it.message}），视频单独封装")
                                    -1
                                }
                            }
                            mmux.start()
                            muxStarted = true
                        }
                        continue
                    }
                    // A normal drain stops at the first idle dequeue and reports whether the muxer
                    // has started.
                    if (!endOfStream) return muxStarted
                    if (++idleTries > maxIdle) return false
                }
                // Reached only by an end-of-stream drain that ran past 15 s.
                DebugLog.log("ENC", "drain 15s wall-clock 强制收尾（未收到 EOS）")
                return false
            }

            // 把一帧 Bitmap 转 YUV 送入编码器；输入槽 15s 无响应视为编码器死亡。
            fun feed(bmp: Bitmap, ptsUs: Long) {
                // A size mismatch throws IllegalStateException, not EncoderDeadException, so
                // export ends instead of trying another encoder.
                check(bmp.width == encW && bmp.height == encH) {
                    "水印帧尺寸 ${bmp.width}x${bmp.height} 与输出 ${encW}x$encH 不一致，拒绝缩放帧"
                }
                val yuv = argbToYuv420(bmp, encW, encH, encPlanar)
                // 复用的 YUV 缓冲可能比本帧大，只送入本帧所需字节。
                val yuvSize = encW * encH + encW * encH / 4 * 2
                val t0 = System.currentTimeMillis()
                var idx = -1
                // Each wait is 2 ms. Draining output between waits lets the encoder free input
                // slots.
                while (System.currentTimeMillis() - t0 < 15_000L) {
                    idx = enc.dequeueInputBuffer(2_000L)
                    if (idx >= 0) break
                    drainEncoder(false)
                }
                if (idx < 0) {
                    DebugLog.log("ENC", "编码器输入槽 15s 无响应 encW=$encW encH=$encH fmt=$realCodec planar=$encPlanar")
                    throw EncoderDeadException("编码器输入阻塞")
                }
                val ib = enc.getInputBuffer(idx) ?: throw EncoderDeadException("编码器输入缓冲不可用")
                ib.clear()
                // If the codec's input buffer is smaller than yuvSize, put throws
                // BufferOverflowException, which export treats as a fatal error rather than a
                // stall.
                ib.put(yuv, 0, yuvSize)
                // Negative timestamps are clamped to 0.
                enc.queueInputBuffer(idx, 0, yuvSize, ptsUs.coerceAtLeast(0L), 0)
            }

            // This 120 s deadline bounds only the prefix loop.
            val deadline = System.currentTimeMillis() + 120_000
            // Rounds up and is at least 1. For example, 500 ms at 30 fps gives 15 frames, at 24
            // fps 12 frames, and 1 ms at 30 fps still gives 1.
            val prefixTotal = if (prefixFrame != null) ((prefixDurationMs * fps + 999) / 1000).coerceAtLeast(1) else 0
            // For example, 1,000,000 / 30 = 33,333 µs. The integer division drops the remainder on
            // every frame.
            val prefixIntervalUs = 1_000_000L / fps
            prefixPts = 0L
            if (prefixFrame != null) {
                var prefixDone = 0
                while (prefixDone < prefixTotal && System.currentTimeMillis() < deadline) {
                    // Set before onFrame so anything reading EditorState during rendering sees the
                    // time of the frame being drawn.
                    EditorState.exportTimeSec = prefixPts / 1E06F
                    val watermarked = onFrame(prefixFrame)
                    feed(watermarked, prefixPts)
                    // A bitmap is recycled only when onFrame returned a new one and the caller has
                    // not said it reuses its output.
                    if (watermarked !== prefixFrame && !reuseOutput) runCatching { watermarked.recycle() }
                    // After the loop, prefixPts equals prefixTotal × interval. That value becomes
                    // the offset for every source frame and audio sample.
                    prefixPts += prefixIntervalUs
                    prefixDone++
                    drainEncoder(false)
                }
            }
            DebugLog.log(
                "RENDER",
                "逐帧导出参数快照: warp=${EditorState.params.warp} edgeWarp=${EditorState.params.edgeWarp}" +
                    " innerWarp=${EditorState.params.innerWarp} blur=${EditorState.params.blur}" +
                    " refractA=${EditorState.params.refractA} chromatic=${EditorState.params.chromatic}" +
                    " opacity=${EditorState.params.opacity} shadow=${EditorState.params.shadow} maxEdge=480"
            )
            var framesDone = 0
            // Derived from metadata duration, for example 10,000 ms at 30 fps gives 300 frames. It
            // falls back to 0 if reading fails.
            val totalFramesEst = runCatching {
                val mmr = MediaMetadataRetriever()
                try {
                    if (srcUri != null) mmr.setDataSource(ctx, srcUri) else mmr.setDataSource(tmp!!.absolutePath)
                    val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    durEstMs = durMs
                    (fps * durMs / 1000L).toInt()
                } finally {
                    runCatching { mmr.release() }
                }
            }.getOrDefault(0)
            // For example, 10,000 ms and 300 frames give 60,000 + 45,000 = 105,000, which is
            // raised to the 300,000 ms floor. The ceiling is 7,200,000 ms.
            val decodeTimeoutMs = (durEstMs * 6 + totalFramesEst * 150L).coerceAtLeast(300_000L)
                .coerceAtMost(7_200_000L).toInt()
            videoPts = prefixPts
            var lastUiPush = 0L
            val ok = MotionDecoder.decodeFrames(
                ctx, mp4, 8192, 240, decodeTimeoutMs, Int.MAX_VALUE,
                { frame: Bitmap, ptsUs: Long ->
                    videoPts = prefixPts + ptsUs
                    // Source frame times are offset by the prefix, so the source's first frame
                    // follows the last pause frame.
                    EditorState.exportTimeSec = videoPts / 1E06F
                    val watermarked = onFrame(frame)
                    feed(watermarked, videoPts)
                    if (watermarked !== frame && !reuseOutput) runCatching { watermarked.recycle() }
                    framesDone++
                    val now = System.currentTimeMillis()
                    // Progress is reported at most every 200 ms within 12..90. For example, 5,000
                    // ms into a 10,000 ms source gives 39, so 51 is reported.
                    if (now - lastUiPush >= 200L) {
                        lastUiPush = now
                        val pct = if (durEstMs > 0L) (ptsUs / 1000L * 78L / durEstMs).toInt() else 0
                        onProgress(12 + pct.coerceIn(0, 78))
                    }
                },
                rotation, srcUri, maxDurationMs
            )
            // An earlier, more specific reason is kept if one was already set.
            if (!ok || framesDone < 1) {
                lastFailReason = lastFailReason.ifBlank { "解码器无有效帧输出" }
                return null
            }
            // Reads the flag that MotionDecoder sets for its last run, so it must be checked right
            // after decodeFrames.
            if (!MotionDecoder.lastRunReachedEnd) {
                lastFailReason = "解码未完成：在 ${videoPts / 1000}ms 处停滞，系统解码器与抽帧均未跑完全片"
                return null
            }
            // Waits up to 30 s for an input slot, draining output meanwhile, then queues an empty
            // buffer flagged as end of stream.
            var eIdx = -1
            val finishDeadline = System.currentTimeMillis() + 30_000
            onProgress(92)
            while (System.currentTimeMillis() < finishDeadline) {
                eIdx = enc.dequeueInputBuffer(50_000L)
                if (eIdx >= 0) break
                drainEncoder(false)
            }
            if (eIdx < 0) throw EncoderDeadException("编码器收尾超时")
            enc.queueInputBuffer(eIdx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            onProgress(95)
            // Only a drain that actually sees the end-of-stream flag counts as a clean finish.
            if (!drainEncoder(true)) {
                lastFailReason = "编码器收尾排空失败"
                return null
            }
            onProgress(100)
            // 视频收尾后写完剩余音频。
            if (audioExt != null && audioMuxTrack >= 0 && !audioEos && muxStarted) {
                var guard = 0
                try {
                    while (guard < 200_000) {
                        val ae = audioExt!!
                        val at = ae.sampleTime
                        if (ae.sampleTrackIndex < 0) break
                        val audioPts = at - sourceOriginUs + prefixPts
                        if (audioPts < prefixPts) { ae.advance(); continue }
                        audioBuf.clear()
                        val n = ae.readSampleData(audioBuf, 0)
                        if (n < 0) break
                        val ab = MediaCodec.BufferInfo()
                        ab.set(0, n, audioPts, 0)
                        mmux.writeSampleData(audioMuxTrack, audioBuf, ab)
                        ae.advance()
                        guard++
                    }
                    audioEos = true
                } catch (t: Throwable) {
                    DebugLog.log("AUDIO", "音频收尾排空失败（${t.javaClass.simpleName}: ${t.message}）")
                    audioEos = true
                }
            }
            // mux is set to null after a normal stop so the finally block does not stop it a
            // second time.
            mmux.stop()
            mmux.release()
            mux = null
            // 时长自检：输出时长不应明显短于解码终点。
            val decodedEndMs = videoPts / 1000L
            var outDur = -1L
            // Only outputs whose last frame lies past 1 s are checked.
            if (decodedEndMs > 1000L && tmpOut.exists()) {
                outDur = runCatching {
                    val r = MediaMetadataRetriever()
                    try {
                        r.setDataSource(tmpOut.absolutePath)
                        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
                    } finally {
                        runCatching { r.release() }
                    }
                }.getOrDefault(-1L)
                DebugLog.log("ENC", "时长自检 元数据=$durEstMs ms 解码终点=${decodedEndMs}ms 输出=${outDur}ms 帧=$framesDone")
                // Coverage is used only in the log line.
                val coveragePct = (decodedEndMs * 100.0 / durEstMs.coerceAtLeast(1L)).toInt()
                // Allows 800 ms of shortfall. For example, a decoded end at 10,000 ms needs an
                // output of at least 9,200 ms, and an unreadable duration of -1 always fails.
                val verifyOk = outDur >= 0L && outDur >= decodedEndMs - 800L
                DebugLog.log(
                    "ENC",
                    "EXPORT_VERIFY: sourceDurationMs=$durEstMs outputDurationMs=$outDur decodedEndMs=${decodedEndMs}ms" +
                        " decodedFrames=$framesDone coverage=$coveragePct% validation=${if (verifyOk) "PASS" else "FAIL"}"
                )
                if (!verifyOk) {
                    lastFailReason = "视频被截断（解码终点 ${decodedEndMs}ms，输出仅 ${outDur}ms），已删除残缺文件"
                    runCatching { tmpOut.delete() }
                    return null
                }
            }
            // 源有音频时输出也必须有音频轨。
            if (srcHasAudio && includeAudio && tmpOut.exists()) {
                val outHasAudio = runCatching {
                    val v = MediaExtractor()
                    try {
                        v.setDataSource(tmpOut.absolutePath)
                        var has = false
                        for (i in 0 until v.trackCount) {
                            val m = v.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                            if (m.startsWith("audio/")) { has = true; break }
                        }
                        has
                    } finally {
                        runCatching { v.release() }
                    }
                }.getOrDefault(false)
                DebugLog.log("AUDIO", "音频验证：源=${if (srcHasAudio) "有" else "无"} 输出=${if (!outHasAudio) "无" else "有"}")
                if (!outHasAudio) {
                    lastFailReason = "EXPORT_AUDIO_LOST：源有音频但输出无音频"
                    runCatching { tmpOut.delete() }
                    return null
                }
            }
            if (!tmpOut.exists() || tmpOut.length() <= 0L) {
                lastFailReason = "输出文件为空"
                runCatching { tmpOut.delete() }
                return null
            }
            // An existing outFile is removed first so the rename can replace it.
            runCatching { outFile.delete() }
            val renamed = tmpOut.renameTo(outFile)
            DebugLog.log("ENC", "导出完成 out=${outFile.name} dur=${outDur}ms frames=$framesDone renamed=$renamed")
            if (!renamed || !outFile.exists() || outFile.length() <= 0L) {
                lastFailReason = "最终文件替换失败"
                return null
            }
            return outFile
        } finally {
            // Each release is wrapped separately, so a failing step, for example stopping a codec
            // that never started, does not skip the rest.
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { mux?.stop() }
            runCatching { mux?.release() }
            runCatching { audioExt?.release() }
        }
    }

    /** 从首个视频轨的样本时间戳估算帧率（最多 240 个样本或 2 秒跨度）；不在 1..240 内或失败 → null。 */
    private fun estimateSourceFrameRate(file: File): Int? = runCatching {
        // Collects video sample times until it has 240 samples or they span 2 s.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            val videoTrack = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return@runCatching null
            extractor.selectTrack(videoTrack)
            val timestamps = ArrayList<Long>(120)
            var minPtsUs = Long.MAX_VALUE
            var maxPtsUs = Long.MIN_VALUE
            while (timestamps.size < 240) {
                val ptsUs = extractor.sampleTime
                if (ptsUs < 0L) break
                timestamps.add(ptsUs)
                minPtsUs = minOf(minPtsUs, ptsUs)
                maxPtsUs = maxOf(maxPtsUs, ptsUs)
                extractor.advance()
                if (timestamps.size >= 2 && maxPtsUs - minPtsUs >= 2_000_000L) break
            }
            // Duplicates are dropped and the times sorted, because samples arrive in storage order
            // and may not be in timestamp order. For example, 61 distinct times spanning 2,000,000
            // µs give 60 × 1e6 / 2e6 = 30.
            val ordered = timestamps.distinct().sorted()
            if (ordered.size < 2) return@runCatching null
            val spanUs = ordered.last() - ordered.first()
            if (spanUs <= 0L) return@runCatching null
            ((ordered.size - 1) * 1E06 / spanUs).roundToInt().takeIf { it in 1..240 }
        } finally {
            extractor.release()
        }
    }.getOrNull()

    /** ARGB → YUV420（planar = I420，否则 NV12）；色度取偶数行偶数列像素。返回复用缓冲。 */
    private fun argbToYuv420(bmp: Bitmap, w: Int, h: Int, planar: Boolean): ByteArray {
        // getPixels reads a w×h block, so the bitmap must be at least that size; feed checks that
        // it matches exactly.
        val n = w * h
        if (pxBuf.size < n) pxBuf = IntArray(n)
        val px = pxBuf
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val ySize = n
        val uvSize = ySize / 4
        val need = uvSize * 2 + ySize
        if (yuvBuf.size < need) yuvBuf = ByteArray(need)
        val out = yuvBuf
        var yi = 0
        // I420 is laid out as the Y plane, then a U plane of w*h/4 bytes, then the V plane. NV12
        // is the Y plane followed by interleaved U,V pairs starting at ySize, and in that case vi
        // is never used.
        var ui = ySize
        var vi = ySize + uvSize
        val rT = redToY; val gT = greenToY; val bT = blueToY
        val uRT = redToU; val uGT = greenToU; val uBT = blueToU
        val vRT = redToV; val vGT = greenToV; val vBT = blueToV
        for (j in 0 until h) {
            val rowBase = j * w
            // Odd rows write luma only. Chroma comes from the top-left pixel of each 2×2 block,
            // without averaging.
            if ((j and 1) != 0) {
                for (i in 0 until w) {
                    val c = px[rowBase + i]
                    // White gives ((220 × 255 + 128) shr 8) + 16 = 235, and black gives (128 shr
                    // 8) + 16 = 16.
                    out[yi++] = (((rT[(c shr 16) and 0xff] + gT[(c shr 8) and 0xff] + bT[c and 0xff] + 128) shr 8) + 16).toByte()
                }
            } else if (planar) {
                for (i in 0 until w) {
                    val c = px[rowBase + i]
                    val r = (c shr 16) and 0xff
                    val g = (c shr 8) and 0xff
                    val b = c and 0xff
                    out[yi++] = (((rT[r] + gT[g] + bT[b] + 128) shr 8) + 16).toByte()
                    if ((i and 1) == 0) {
                        // Grey pixels give 128 because the U and V coefficients each sum to 0.
                        // Pure red gives U = ((-9690 + 128) shr 8) + 128 = 90 and V = 240, stored
                        // as a signed byte.
                        out[ui++] = (((uRT[r] + uGT[g] + uBT[b] + 128) shr 8) + 128).toByte()
                        out[vi++] = (((vRT[r] + vGT[g] + vBT[b] + 128) shr 8) + 128).toByte()
                    }
                }
            } else {
                for (i in 0 until w) {
                    val c = px[rowBase + i]
                    val r = (c shr 16) and 0xff
                    val g = (c shr 8) and 0xff
                    val b = c and 0xff
                    out[yi++] = (((rT[r] + gT[g] + bT[b] + 128) shr 8) + 16).toByte()
                    if ((i and 1) == 0) {
                        out[ui++] = (((uRT[r] + uGT[g] + uBT[b] + 128) shr 8) + 128).toByte()
                        out[ui++] = (((vRT[r] + vGT[g] + vBT[b] + 128) shr 8) + 128).toByte()
                    }
                }
            }
        }
        // The returned array is the shared buffer, overwritten on the next call and possibly
        // longer than this frame needs.
        return out
    }

    /**
     * Uses the same 2x2 probe format that export uses when deciding whether HEVC is available, and
     * reports false if the lookup throws.
     */
    fun hasHevcEncoder(): Boolean = try {
        MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .findEncoderForFormat(MediaFormat.createVideoFormat("video/hevc", 2, 2)) != null
    } catch (_: Throwable) {
        false
    }
}
