/*
 * Holds the pixel edge limits, animation frame interval and low-memory flag chosen by
 * WatermarkPerformancePolicy.
 */
package com.ixleza.watermark

data class WatermarkPerformanceProfile(
    val previewEdge: Int,
    val animatedPreviewEdge: Int,
    val videoFrameEdge: Int,
    val exportPatchEdge: Int,
    val animationIntervalMs: Long,
    val lowMemory: Boolean
)
