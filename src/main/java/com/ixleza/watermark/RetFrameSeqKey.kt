package com.ixleza.watermark

/** Sort key for the retriever's frame queue: a frame's sequence number. */
internal object RetFrameSeqKey : (MotionDecoder.RetFrame) -> Int? { override fun invoke(frame: MotionDecoder.RetFrame) =
        frame.seq }
