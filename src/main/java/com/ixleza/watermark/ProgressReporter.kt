/*
 * Maps a 0–100 stage percent into the 30–85 overall band, e.g. 50 gives 57.
 */
package com.ixleza.watermark

internal class ProgressReporter(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        activity.publishProgress((30 + (percent * 55 / 100)))
    }
}
