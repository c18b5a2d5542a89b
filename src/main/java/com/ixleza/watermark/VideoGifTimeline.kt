/*
 * Turns each source frame delay into a GIF delay in 10 ms units, capping the running total at
 * limitMs. Each frame's end is rounded from the exact running total and then differenced against
 * what was already emitted.
 */
package com.ixleza.watermark

/**
 * 动图原速输出的时间轴。
 *
 * 以 10ms 为单位输出每帧延时，累计总时长不超过 limitMs。
 */
class VideoGifTimeline(private val limitMs: Int = MAX_DURATION_MS) {
    var elapsedMs = 0
        private set

    private var emittedCs = 0

    val hasRemaining: Boolean get() = elapsedMs < limitMs

    /** 返回本帧的延时（10ms 单位）；已到上限时返回 0。 */
    fun takeDelayCs(sourceDelayMs: Int): Int {
        if (!hasRemaining) return 0
        elapsedMs += sourceDelayMs.coerceAtLeast(1).coerceAtMost(limitMs - elapsedMs)
        // 四舍五入到 10ms，并以累计值差分，避免误差积累
        val endCs = ((elapsedMs + 5) / 10).coerceAtMost(limitMs / 10)
        val delay = (endCs - emittedCs).coerceAtLeast(0)
        emittedCs = endCs
        return delay
    }

    companion object {
        const val MAX_DURATION_MS = 5000
    }
}
