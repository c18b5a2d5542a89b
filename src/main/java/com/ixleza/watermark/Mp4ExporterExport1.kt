/*
 * A zero-argument function object whose invoke always returns false.
 */
package com.ixleza.watermark

import kotlin.jvm.internal.Lambda

internal object Mp4ExporterExport1 : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean = false
}
