/*
 * Benchmarks video export by generating a deterministic synthetic AVC clip for each requested
 * duration, then exporting it three ways in order: the GPU exporter with the watermark, the GPU
 * exporter without it, and the CPU Mp4Exporter. Each measured run reads wall time, process CPU
 * time from /proc/self/stat and I/O byte counters from /proc/self/io before and after the export.
 * Progress callbacks are recorded as probes during the run. Each output is counted with
 * MediaExtractor and then deleted. run writes one CSV row plus RESULT and SEG log lines per path
 * and returns the CSV file.
 */
package com.ixleza.watermark

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import java.io.IOException

/**
 * 导出性能基准：用同一样片依次跑三条导出路径
 * gpu（GPU 管线，含渲染器水印）/ gpuraw（GPU 管线，纯视频无水印）/ cpu（Mp4Exporter）。
 * 记录耗时、帧数、每帧耗时、CPU ms、IO、堆与进度打点的分段斜率，
 * 写 CSV + 日志。
 *
 * 样片以 file Uri 交给导出器；导出产物在数完帧后删除。
 */
object ExportBench {

    // ---- 读 /proc：读不到就返回 0 ----
    private fun cpuMs(): Long = runCatching {
        // A missing file or any parse error yields 0, through either the early return or
        // runCatching's default.
        val f = java.io.File("/proc/self/stat")
        if (!f.isFile) return 0L
        val s = f.readText()
        // The process name in parentheses may contain spaces, so fields are split only after the
        // last ')'. Skipping two characters drops ") ", which makes index 0 the state field (field
        // 3), so field 14 lands at index 11.
        val rp = s.lastIndexOf(')')
        if (rp < 0) return 0L
        val fields = s.substring(rp + 2).split(' ')
        // utime=field14(idx11) stime=field15(idx12) 相对 ')' 后的切片
        val ut = fields[11].toLong(); val st = fields[12].toLong()
        (ut + st) * 1000L / 100L   // 按 100Hz 时钟节拍换算成毫秒
    }.getOrDefault(0L)

    /**
     * Finds the single "key: value" line for a key such as read_bytes and parses the number. A
     * missing file, missing key or malformed value returns 0.
     */
    private fun ioBytes(key: String): Long = runCatching {
        val f = java.io.File("/proc/self/io")
        if (!f.isFile) return 0L
        f.readLines().firstOrNull { it.startsWith("$key:") }
            ?.substringAfter(':')?.trim()?.toLong() ?: 0L
    }.getOrDefault(0L)

    /**
     * Reports the Java heap in use (total minus free) in whole MiB using integer division, so 1.9
     * MiB reads as 1.
     */
    private fun heapMb(): Int {
        val rt = Runtime.getRuntime()
        return ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).toInt()
    }

    /** 数产物视频轨的帧数；无视频轨或读取失败时返回 0。 */
    private fun countFrames(path: String): Int = runCatching {
        // Counts the samples of one video track by reading and advancing until readSampleData
        // returns a negative size. The same direct buffer is reused for every sample, and the
        // extractor is released in finally even when setDataSource throws.
        val ext = android.media.MediaExtractor()
        try {
            ext.setDataSource(path)
            // Only the first track whose MIME starts with video/ is counted. When no such track
            // exists, 0 is returned from countFrames directly.
            val vt = (0 until ext.trackCount).firstOrNull {
                ext.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return 0
            ext.selectTrack(vt)
            val buf = java.nio.ByteBuffer.allocateDirect(256 * 1024)
            var n = 0
            while (ext.readSampleData(buf, 0) >= 0) { n++; ext.advance() }
            n
        } finally { runCatching { ext.release() } }
    }.getOrDefault(0)

    /**
     * 用 MediaCodec 生成确定性样片；目标文件已存在且大于 1KB 时直接复用。
     */
    fun makeSample(ctx: Context, seconds: Int, out: java.io.File, w: Int = 640, h: Int = 360, fps: Int = 30): Boolean {
        // Any file larger than 1024 bytes left by an earlier call is reused as the sample without
        // checking its duration or dimensions.
        if (out.isFile && out.length() > 1024) return true
        var enc: MediaCodec? = null; var mux: MediaMuxer? = null
        return try {
            // The input is semi-planar YUV 4:2:0: a full-size Y plane followed by interleaved U/V
            // pairs. It is encoded at 2 Mbit/s with a key frame every second.
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val info = MediaCodec.BufferInfo()
            var track = -1; var muxStarted = false
            // At 640x360, 30 fps and 10 s this is 300 frames. Each input frame is ySize 230400
            // plus uvSize 115200, or 345600 bytes.
            val totalFrames = seconds * fps
            val ySize = w * h; val uvSize = (w / 2) * (h / 2) * 2
            var frame = 0; var eos = false; var inputEos = false
            // 编码是重活：给足余量（60s 底 + 样片时长比例）
            val deadline = System.currentTimeMillis() + 60_000L + seconds * 600L
            // Each pass queues at most one input buffer, then drains every output buffer that is
            // ready.
            while (!eos && System.currentTimeMillis() < deadline) {
                if (frame < totalFrames) {
                    val ii = enc.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = enc.getInputBuffer(ii)!!
                        buf.clear()
                        // 亮度渐变 + 横向条带 + 平移，让每帧内容都在变化
                        val phase = frame * 3 % w
                        for (y in 0 until h) {
                            val base = y * w
                            val chk = ((y + frame * 2) / 24) % 2
                            for (x in 0 until w) {
                                val ramp = ((x + phase) * 255 / w)
                                val v = if (chk == 0) ramp else 255 - ramp
                                // Writes use absolute indices, so the buffer position stays 0. A
                                // value v in 0..255 maps to luma 40..231.
                                buf.put(base + x, ((v * 3) / 4 + 40).toByte())
                            }
                        }
                        for (y in 0 until h / 2) {
                            for (x in 0 until w / 2) {
                                // Chroma rows have a stride of w bytes, each holding w/2 U,V
                                // pairs. U stays within 96..158 and V within 98..160, cycling
                                // every 32 pixels and every 32 frames.
                                val u = (128 + ((((x + phase / 2) % 32) * 2) - 32)).toByte()
                                val v2 = (128 - ((((y + frame) % 32) * 2) - 32)).toByte()
                                val off = ySize + y * w + x * 2
                                if (off + 1 < ySize + uvSize) { buf.put(off, u); buf.put(off + 1, v2) }
                            }
                        }
                        // Timestamps are in microseconds; for example, frame 45 at 30 fps is
                        // 1500000.
                        val pts = frame * 1_000_000L / fps
                        enc.queueInputBuffer(ii, 0, ySize + uvSize, pts, 0)
                        frame++
                    }
                } else if (!inputEos) {
                    // After the last frame, an empty buffer flagged end of stream is queued once,
                    // at the next timestamp. The outer loop goes on draining until the encoder
                    // hands back its output flagged end of stream.
                    val ii = enc.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        enc.queueInputBuffer(ii, 0, 0, frame * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEos = true
                    }
                }
                while (true) {
                    // A timeout of 0 makes the drain non-blocking. It ends on INFO_TRY_AGAIN_LATER
                    // or on an output buffer flagged end of stream.
                    val oi = enc.dequeueOutputBuffer(info, 0)
                    if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The track is added from the encoder's actual output format and the muxer
                        // is started only once. Samples that arrive before that point are released
                        // without being written.
                        if (!muxStarted) { track = mux.addTrack(enc.outputFormat); mux.start(); muxStarted = true }
                    } else if (oi >= 0) {
                        val ob = enc.getOutputBuffer(oi)!!
                        // Codec config buffers get size 0, so they are released rather than
                        // written as samples; the track format already carries that data.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0 && muxStarted) {
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            mux.writeSampleData(track, ob, info)
                        }
                        enc.releaseOutputBuffer(oi, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { eos = true; break }
                    }
                }
            }
            true
        } catch (t: Throwable) {
            DebugLog.log("BENCH", "样片生成失败 ${seconds}s: ${t.javaClass.simpleName} ${t.message}")
            false
        } finally {
            // Each cleanup call is wrapped on its own, so a failing stop still lets release run.
            runCatching { enc?.stop() }; runCatching { enc?.release() }
            runCatching { mux?.stop() }; runCatching { mux?.release() }
        }
    }

    /**
     * elapsedMs begins as wall-clock epoch time; the measure functions rebase it to the first
     * probe.
     */
    private data class Probe(val pct: Int, val elapsedMs: Long, val heapMb: Int)
    /**
     * cpuMs, readKb and writeKb are differences across the run. peakHeapMb is a single heap
     * reading taken after the export.
     */
    private data class Sample(
        val path: String, val ms: Long, val frames: Int, val cpuMs: Long,
        val readKb: Long, val writeKb: Long, val peakHeapMb: Int,
        val probes: List<Probe>,
    )

    /**
     * Takes the same before/after measurements as the measure functions. Any null, zero or thrown
     * result from body produces a failure log and null.
     */
    private fun timed(label: String, body: (MutableList<Probe>) -> Int?): Sample? {
        val probes = mutableListOf<Probe>()
        val t0 = System.currentTimeMillis()
        val c0 = cpuMs(); val r0 = ioBytes("read_bytes"); val w0 = ioBytes("write_bytes")
        val frames = try { body(probes) } catch (t: Throwable) {
            DebugLog.log("BENCH", "$label 异常 ${t.javaClass.simpleName}: ${t.message}"); null
        }
        val ms = System.currentTimeMillis() - t0
        return if (frames != null && frames > 0) Sample(
            label, ms, frames, cpuMs() - c0,
            (ioBytes("read_bytes") - r0) / 1024, (ioBytes("write_bytes") - w0) / 1024,
            heapMb(), probes
        ) else { DebugLog.log("BENCH", "$label 失败"); null }
    }

    /**
     * GPU 管线导出单跑。cpuWatermark=false 为无水印的纯视频基线。
     */
    private fun measureGpu(
        ctx: Context, renderer: WatermarkEditorView, sample: java.io.File,
        cpuWatermark: Boolean, label: String,
    ): Sample? {
        // The timestamp in the name keeps each GPU run's output distinct in the cache directory.
        val gpuOut = java.io.File(ctx.cacheDir, "bench_gpu_${System.currentTimeMillis()}.mp4")
        val probes = mutableListOf<Probe>()
        val t0 = System.currentTimeMillis()
        val c0 = cpuMs(); val r0 = ioBytes("read_bytes"); val w0 = ioBytes("write_bytes")
        val result = try {
            // lastBucket starts at -1, so the first callback is always recorded and repeated
            // percentages are dropped.
            var lastBucket = -1
            val gr = GpuMp4Exporter.export(
                ctx, sample, gpuOut, 640, 360, 30, 0, "video/avc", renderer,
                { p ->
                    // 进度值变化时才打点
                    if (p != lastBucket) { lastBucket = p; probes.add(Probe(p, System.currentTimeMillis(), heapMb())) }
                },
                { false }, cpuWatermark, false
            )
            // Null means the GPU export failed. Otherwise frames are counted from the file before
            // it is deleted, falling back to the exporter's own count when extraction finds none.
            if (gr == null) { DebugLog.log("BENCH", "$label GPU 返回 null（见 GPU 日志）"); null }
            else { val fc = countFrames(gpuOut.absolutePath); runCatching { gpuOut.delete() }; if (fc > 0) fc else gr.frames }
        } catch (t: Throwable) {
            DebugLog.log("BENCH", "$label 异常 ${t.javaClass.simpleName}: ${t.message}"); null
        }
        val ms = System.currentTimeMillis() - t0
        // The end time is taken after counting and deleting the output, so exportMs includes the
        // time spent in countFrames.
        val s = if (result != null && result > 0) Sample(
            label, ms, result, cpuMs() - c0,
            (ioBytes("read_bytes") - r0) / 1024, (ioBytes("write_bytes") - w0) / 1024,
            heapMb(), probes
        ) else { DebugLog.log("BENCH", "$label 失败"); null }
        // 把打点时间改成相对首个打点的值，便于看分段/斜率
        val t0rel = s?.probes?.firstOrNull()?.elapsedMs ?: 0L
        // Probes at epoch 1000 and 1500 become 0 and 500. With no probes the list stays empty.
        return s?.copy(probes = s.probes.map { Probe(it.pct, it.elapsedMs - t0rel, it.heapMb) })
    }

    /** CPU 导出单跑 */
    private fun measureCpu(ctx: Context, renderer: WatermarkEditorView, sample: java.io.File, label: String): Sample? {
        // Every progress callback is recorded here, including repeats. The render lambda draws
        // only the watermark into each frame bitmap at that bitmap's size.
        val probes = mutableListOf<Probe>()
        val t0 = System.currentTimeMillis()
        val c0 = cpuMs(); val r0 = ioBytes("read_bytes"); val w0 = ioBytes("write_bytes")
        val result = try {
            val mp4 = Mp4Exporter.export(
                ctx, ByteArray(0), 0,
                { bmp -> renderer.renderWatermarkOnly(bmp, bmp.width, bmp.height) },
                { p -> probes.add(Probe(p, System.currentTimeMillis(), heapMb())) },
                null, 0, "video/avc", Uri.fromFile(sample), 0, true, renderer, NeverCancelled, false
            )
            // On null the exporter's lastFailReason is logged. Otherwise the count comes only from
            // the file, so an output with no readable video track counts 0 and the run is reported
            // as failed.
            if (mp4 == null) { DebugLog.log("BENCH", "$label CPU 失败 ${Mp4Exporter.lastFailReason}"); null }
            else { val fc = countFrames(mp4.absolutePath); runCatching { mp4.delete() }; fc }
        } catch (t: Throwable) {
            DebugLog.log("BENCH", "$label 异常 ${t.javaClass.simpleName}: ${t.message}"); null
        }
        val ms = System.currentTimeMillis() - t0
        val s = if (result != null && result > 0) Sample(
            label, ms, result, cpuMs() - c0,
            (ioBytes("read_bytes") - r0) / 1024, (ioBytes("write_bytes") - w0) / 1024,
            heapMb(), probes
        ) else { DebugLog.log("BENCH", "$label 失败"); null }
        // Same rebasing as the GPU path: the first probe becomes 0.
        val t0rel2 = s?.probes?.firstOrNull()?.elapsedMs ?: 0L
        return s?.copy(probes = s.probes.map { Probe(it.pct, it.elapsedMs - t0rel2, it.heapMb) })
    }

    @Throws(IOException::class)
    fun run(ctx: Context, renderer: WatermarkEditorView?, durationsSec: List<Int>): java.io.File? {
        // Without a renderer no export path can run, so no CSV is created.
        if (renderer == null) { DebugLog.log("BENCH", "renderer 为空，基准中止"); return null }
        // App-specific external storage is used when available, with internal files as the
        // fallback.
        val dir = java.io.File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "bench")
        dir.mkdirs()
        val csv = java.io.File(dir, "bench_${System.currentTimeMillis()}.csv")
        // The header has 11 columns, and both success and failure rows keep exactly that count.
        csv.writeText("phase,durationSec,path,exportMs,frames,msPerFrame,cpuMs,readKB,writeKB,heapMB,probes\n")
        DebugLog.log("BENCH", "开始 时长=$durationsSec 设备=API${Build.VERSION.SDK_INT} 模型=${Build.MODEL}")

        fun row(phase: String, sec: Int, path: String, s: Sample?) {
            // A failed run puts FAILED in exportMs and zeros in the remaining numeric columns.
            if (s == null) { csv.appendText("$phase,$sec,$path,FAILED,0,0,0,0,0,0,\n"); return }
            // Wall time divided by frames; for example, 3000 ms over 300 frames gives 10.00.
            val perFrame = if (s.frames > 0) "%.2f".format(java.util.Locale.US, s.ms.toDouble() / s.frames) else "0"
            // Probes become space-separated pct:ms pairs, with commas replaced and the field
            // quoted so it stays a single CSV column.
            val probeStr = s.probes.joinToString(" ") { "${it.pct}:${it.elapsedMs}" }.replace(",", ";")
            csv.appendText("$phase,$sec,$path,${s.ms},${s.frames},$perFrame,${s.cpuMs},${s.readKb},${s.writeKb},${s.peakHeapMb},\"$probeStr\"\n")
            DebugLog.log(
                "BENCH",
                "RESULT sec=$sec path=$path exportMs=${s.ms} frames=${s.frames} " +
                    "msPerFrame=$perFrame cpuMs=${s.cpuMs} readKB=${s.readKb} writeKB=${s.writeKb} heapMB=${s.peakHeapMb}"
            )
            // 分段斜率：相邻打点间每 1% 进度的 ms
            val seg = StringBuilder()
            // Repeated percentages keep only their first probe. Pairs with no forward progress are
            // skipped below, so the division never sees zero.
            val pts = s.probes.map { it.pct to it.elapsedMs }.distinctBy { it.first }
            for (i in 1 until pts.size) {
                val (p1, t1) = pts[i - 1]; val (p2, t2) = pts[i]
                val dp = p2 - p1
                // Integer milliseconds per percent; for example, probes 10:0 and 20:500 give
                // "10-20:50".
                if (dp > 0) seg.append("${p1}-${p2}:${(t2 - t1) / dp} ")
            }
            DebugLog.log("BENCH", "SEG sec=$sec path=$path $seg")
        }

        for (sec in durationsSec) {
            // The sample name depends only on the duration, so makeSample reuses it across
            // benchmark runs.
            val sample = java.io.File(dir, "bench_sample_${sec}s.mp4")
            val ok = makeSample(ctx, sec, sample)
            // If generation fails, a generate row is written and all three exports for that
            // duration are skipped.
            if (!ok) { csv.appendText("generate,$sec,-,FAILED,0,0,0,0,0,0,\n"); continue }
            // 三条路径依次跑：
            // gpu=GPU 管线（含渲染器水印）/
            // gpuraw=GPU 无水印纯视频基线 /
            // cpu=CPU 导出。
            row("export", sec, "gpu", measureGpu(ctx, renderer, sample, true, "${sec}s/gpu"))
            row("export", sec, "gpuraw", measureGpu(ctx, renderer, sample, false, "${sec}s/gpuraw"))
            row("export", sec, "cpu", measureCpu(ctx, renderer, sample, "${sec}s/cpu"))
        }
        DebugLog.log("BENCH", "完成 → ${csv.absolutePath}")
        return csv
    }
}
