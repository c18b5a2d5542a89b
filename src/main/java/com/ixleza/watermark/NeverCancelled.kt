package com.ixleza.watermark

/** Callback for the MP4 export that always answers false. */
internal object NeverCancelled : () -> Boolean { override fun invoke() = false }
