/*
 * Wraps one decode job as a Runnable. The constructor captures every argument, and run passes them
 * unchanged and in declaration order to MotionDecoder.runDecode. The AtomicBoolean, queue and
 * counter are references to the caller's objects, so the caller and the task share those
 * instances.
 */
package com.ixleza.watermark

import android.content.Context
import android.net.Uri
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Worker task that hands its captured arguments to [MotionDecoder.runDecode]. */
class MotionDecoderTask(
    val path: String,
    val uri: Uri?,
    val context: Context?,
    val startIndex: Int,
    val endIndex: Int,
    val cancelled: AtomicBoolean,
    val timeUs: Long,
    val queue: PriorityBlockingQueue<MotionDecoder.RetFrame>,
    val chunk: Int,
    val counter: AtomicInteger,
    val frameTimeUs: Long,
    val firstFrame: Int,
    val lastFrame: Int
) : Runnable {
    override fun run() {
        MotionDecoder.runDecode(
            path,
            uri,
            context,
            startIndex,
            endIndex,
            cancelled,
            timeUs,
            queue,
            chunk,
            counter,
            frameTimeUs,
            firstFrame,
            lastFrame
        )
    }
}
