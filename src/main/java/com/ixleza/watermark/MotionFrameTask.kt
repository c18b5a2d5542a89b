/*
 * Packages the results of a motion decode as a Runnable; when run, it forwards every captured
 * value unchanged to handleDecodedFrames.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import android.net.Uri

/** 把解码结果交给 handleDecodedFrames 处理的 Runnable。 */
class MotionFrameTask(
    private val bitmap: Bitmap?,
    private val bytes: ByteArray,
    private val kind: Int,
    private val frames: MotionDecoder.Frames?,
    private val activity: MainActivity,
    private val uri: Uri,
) : Runnable {
    override fun run() {
        handleDecodedFrames(bitmap, bytes, kind, frames, activity, uri)
    }
}
