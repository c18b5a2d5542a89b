/*
 * Shifts source PTS so the first video frame lands at 0 and forces each output to be strictly
 * larger than the previous one. Audio uses the same origin, so it stays unshifted until next has
 * run once.
 */
package com.ixleza.watermark

/**
 * 视频输出的时间轴：把源 PTS 转成从零开始、严格递增的时间戳。
 */
internal class VideoTimeline(fps: Int) {
    private val fallbackIntervalUs = 1_000_000L / fps.coerceIn(1, 240)

    var originUs: Long = Long.MIN_VALUE
        private set

    private var lastUs = -1L

    /** 以 origin 为 0 点返回严格递增的视频时间戳。 */
    fun next(sourcePtsUs: Long): Long {
        if (originUs == Long.MIN_VALUE) originUs = sourcePtsUs.coerceAtLeast(0L)
        val relative = (sourcePtsUs - originUs).coerceAtLeast(0L)
        // Example: at 30 fps a repeated or earlier PTS becomes the previous value plus 33333 µs.
        val out = if (relative > lastUs) relative else lastUs + fallbackIntervalUs
        lastUs = out
        return out
    }

    /** 音频与视频共用同一 origin；尚未确定 origin 时不做偏移。 */
    fun audioTimeUs(sourcePtsUs: Long): Long =
        sourcePtsUs - (if (originUs == Long.MIN_VALUE) 0L else originUs)
}
