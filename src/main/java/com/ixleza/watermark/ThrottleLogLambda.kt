/*
 * Decides whether a log entry passes the rate limit. It returns the timestamp to store and flags
 * acceptance through the shared BooleanRef.
 */
package com.ixleza.watermark

import kotlin.jvm.internal.Ref

/**
 * 日志节流：
 *  1) 距上次记录的间隔 < minGapMs 时保留原时间戳
 *  2) 否则标记 accepted 并返回当前时刻作为新的记录时间
 */
internal class ThrottleLogLambda(
    private val now: Long,
    private val minGapMs: Long,
    private val accepted: Ref.BooleanRef,
) : (String, Long?) -> Long? {
    override fun invoke(key: String, last: Long?): Long? {
        // With now=1500, last=1000 and a gap of 1000, the entry is rejected and 1000 is returned;
        // a negative gap accepts every call.
        if (last == null || now - last >= minGapMs.coerceAtLeast(0)) {
            accepted.element = true
            return now
        }
        return last
    }
}
