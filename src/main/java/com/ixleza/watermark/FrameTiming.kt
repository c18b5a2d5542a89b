/*
 * Adding 500 rounds half up: start 1499 and end 2500 microseconds become 1 and 3 ms, giving a
 * delay of 2.
 */
package com.ixleza.watermark

import kotlin.ranges.coerceIn

// 帧延迟（毫秒）：起止时间戳（微秒）各自四舍五入到毫秒后取差，限制在 1..60000。
object FrameTiming {
    fun delayMs(startUs: Long, endUs: Long): Int {
        val startRounded = (startUs + 500) / 1000
        val endRounded = (endUs + 500) / 1000
        return (endRounded - startRounded).coerceIn(1, 60000).toInt()
    }
}
