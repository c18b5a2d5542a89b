/*
 * Keeps each decoded bitmap back by one step. invoke first asks MotionDecoder.emitPending to
 * deliver the previously held frame. Only if that returns true does it store the new bitmap and
 * its times in the Ref cells, which the creator also holds, and return true.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

/**
 * Decoder frame callback: first flushes the pending frame, then holds
 * this bitmap (with its source time, delay and end time) as the new
 * pending frame. If the flush fails, the bitmap is recycled and
 * decoding is told to stop.
 */
internal class DecodedFrameCallback(
    private val pending: Ref.ObjectRef<Bitmap?>,
    private val pendingTimeUs: Ref.LongRef,
    private val pendingDelayMs: Ref.IntRef,
    private val pendingEndUs: Ref.LongRef,
    private val onFrame: (Bitmap, Int) -> Boolean,
    private val consumed: Ref.IntRef,
    private val aborted: Ref.BooleanRef
) : (Bitmap, Int) -> Boolean {
    override fun invoke(bmp: Bitmap, delayMs: Int): Boolean {
        // Both times are read before emitPending runs. sourceEnd must be non-null, or the !! below
        // throws.
        val sourceTime = MotionDecoder.getCurrentFrameTimeUs()
        val sourceEnd = MotionDecoder.frameEndUs.get()
        if (MotionDecoder.emitPending(
                pending, pendingEndUs, pendingTimeUs, pendingDelayMs,
                onFrame, consumed, aborted, sourceTime
            )
        ) {
            pending.element = bmp
            pendingTimeUs.element = sourceTime
            pendingDelayMs.element = delayMs
            pendingEndUs.element = sourceEnd!!
            return true
        }
        if (!bmp.isRecycled) bmp.recycle()
        return false
    }
}
