/*
 * Posts the failure report to the UI handler, clearing progress and showing the message; it
 * returns whether the post was queued.
 */
package com.ixleza.watermark

internal class FinishFailCallback(private val activity: MainActivity) : (String) -> Boolean {
    override fun invoke(msg: String): Boolean {
        return activity.ui.post {
            activity.setProgressPct(-1)
            activity.toast(activity.getString(R.string.save_fail, msg))
        }
    }
}
