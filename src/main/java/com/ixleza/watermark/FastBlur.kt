/*
 * Blurs an ARGB array in place: each of three passes runs a horizontal box blur from pixels into a
 * per-thread scratch array, then a vertical one back into pixels, so the result always ends in the
 * caller's array.
 */
package com.ixleza.watermark

import kotlin.math.roundToInt

// 三次盒模糊串联（水平 + 垂直各 3 遍）近似高斯模糊。
object FastBlur {
    // 每线程复用的暂存缓冲，容量不足时重新分配
    private val scratch = ThreadLocal<IntArray?>()

    // 原地模糊 pixels（w*h 个 ARGB）；尺寸过小或 radius < 1 时不处理
    fun blur(pixels: IntArray, w: Int, h: Int, radius: Int) {
        // Rejects negative sizes and arrays shorter than w*h; the Long product keeps the check
        // itself from overflowing.
        require(w >= 0 && h >= 0 && w.toLong() * h <= pixels.size)
        if (w <= 2 || h <= 2 || radius < 1) return
        // 盒半径 = radius / 1.5，限制在 1..max(w, h)
        val ri = (radius / 1.5f).roundToInt().coerceIn(1, maxOf(w, h))
        val n = w * h
        var tmp = scratch.get()
        // The scratch array may be larger than n from an earlier call; only its first n slots are
        // used.
        if (tmp == null || tmp.size < n) { tmp = IntArray(n); scratch.set(tmp) }
        repeat(3) { boxH(pixels, tmp, w, h, ri); boxV(tmp, pixels, w, h, ri) }
    }
    private fun extractAlpha(c: Int) = c ushr 24
    private fun extractRed(c: Int) = (c shr 16) and 0xFF
    private fun extractGreen(c: Int) = (c shr 8) and 0xFF
    private fun extractBlue(c: Int) = c and 0xFF

    // 水平盒模糊(行滑窗，边缘钳位)
    private fun boxH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val win = r * 2 + 1
        for (y in 0 until h) {
            var off = y * w
            var a = 0; var rv = 0; var g = 0; var b = 0
            // Seeds the window sums for x = 0, repeating the edge pixel for positions left of the
            // row.
            for (x in -r..r) { val c = src[off + x.coerceIn(0, w - 1)]; a += extractAlpha(c); rv += extractRed(c); g += extractGreen(c); b += extractBlue(c) }
            for (x in 0 until w) {
                dst[off + x] = ((a / win) shl 24) or ((rv / win) shl 16) or ((g / win) shl 8) or (b / win)
                val o = src[off + (x - r).coerceIn(0, w - 1)]; val n = src[off + (x + r + 1).coerceIn(0, w - 1)]
                // Drops pixel x-r and adds x+r+1 so that the sums cover the window of x+1; integer
                // division truncates each average.
                a += extractAlpha(n) - extractAlpha(o); rv += extractRed(n) - extractRed(o); g += extractGreen(n) - extractGreen(o); b += extractBlue(n) - extractBlue(o)
            }
        }
    }
    // 垂直盒模糊(列，步进 w 扫描)
    private fun boxV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val win = r * 2 + 1
        for (x in 0 until w) {
            var a = 0; var rv = 0; var g = 0; var b = 0
            for (y in -r..r) { val c = src[y.coerceIn(0, h - 1) * w + x]; a += extractAlpha(c); rv += extractRed(c); g += extractGreen(c); b += extractBlue(c) }
            for (y in 0 until h) {
                dst[y * w + x] = ((a / win) shl 24) or ((rv / win) shl 16) or ((g / win) shl 8) or (b / win)
                val o = src[(y - r).coerceIn(0, h - 1) * w + x]; val n = src[(y + r + 1).coerceIn(0, h - 1) * w + x]
                a += extractAlpha(n) - extractAlpha(o); rv += extractRed(n) - extractRed(o); g += extractGreen(n) - extractGreen(o); b += extractBlue(n) - extractBlue(o)
            }
        }
    }
}
