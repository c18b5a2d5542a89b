/*
 * Picks a processing profile from ActivityManager memory signals. A device counts as low-memory if
 * it reports itself as low-RAM, has 1 byte to 3 GiB of total memory, or has a per-app memory class
 * of 1 to 192 MB. Both profiles use the same 480-pixel edges and differ only in the animation
 * interval and the flag.
 */
package com.ixleza.watermark

import android.app.ActivityManager
import android.content.Context

/**
 * Chooses preview and export processing budgets from the device's memory situation.
 */
object WatermarkPerformancePolicy {
    private const val GIB = 1024L * 1024L * 1024L
    fun forContext(context: Context): WatermarkPerformanceProfile {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the query fails, totalMem stays 0, which the 1.. range below excludes, so unknown
        // memory never marks the device as low.
        runCatching { activityManager?.getMemoryInfo(memoryInfo) }
        val totalMemory = memoryInfo.totalMem
        val memoryClassMb = runCatching { activityManager?.memoryClass }.getOrNull() ?: 0
        // A failed or zero memory class also falls outside 1..192 and is ignored.
        val classReportsLowRam =
            memoryClassMb in 1..192
        val lowMemory = activityManager?.isLowRamDevice == true ||
            (totalMemory in 1..(3 * GIB)) ||
            classReportsLowRam
        return if (lowMemory) {
            WatermarkPerformanceProfile(
                previewEdge = 480,
                animatedPreviewEdge = 480,
                videoFrameEdge = 480,
                exportPatchEdge = 480,
                animationIntervalMs = 50L,
                lowMemory = true
            )
        } else {
            WatermarkPerformanceProfile(
                previewEdge = 480,
                animatedPreviewEdge = 480,
                videoFrameEdge = 480,
                exportPatchEdge = 480,
                animationIntervalMs = 40L,
                lowMemory = false
            )
        }
    }
}
