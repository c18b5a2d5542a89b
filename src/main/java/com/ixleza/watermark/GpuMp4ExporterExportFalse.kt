package com.ixleza.watermark

/** Callback for the MP4 export that always answers false. */
internal object GpuMp4ExporterExportFalse : () -> Boolean { override fun invoke() = false }
