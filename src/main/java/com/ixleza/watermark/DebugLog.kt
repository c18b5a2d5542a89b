/*
 * The app's diagnostic log: one timestamped "tag: msg" line per call, appended to
 * filesDir/logs/app.log from any thread. throttleLog rate-limits repeated entries, exportToDownload
 * copies the log into the public Download folder and deleteAllLogs removes the log files.
 */
package com.ixleza.watermark

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

object DebugLog {
    private val lastLogged = ConcurrentHashMap<String, Long>()
    // Only used under the object's lock, since SimpleDateFormat is not thread-safe.
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val dir get() = File(App.appContext.filesDir, "logs")
    private val file get() = File(dir, "app.log")

    /** Appends one line; any failure (no context yet, disk full) is swallowed. */
    @Synchronized
    fun log(tag: String, msg: String) {
        runCatching { dir.mkdirs(); file.appendText("${time.format(Date())} $tag: $msg\n") }
    }

    /**
     * Logs only when the last accepted entry of this tag and gap is at least minGapMs old. The key
     * includes the gap so one tag used with two gaps does not suppress itself across them.
     */
    fun throttleLog(tag: String, msg: String, minGapMs: Long) {
        val accepted = Ref.BooleanRef()
        lastLogged.compute("$tag/$minGapMs", ThrottleLogLambda(System.currentTimeMillis(), minGapMs, accepted))
        if (accepted.element) log(tag, msg)
    }

    /** Copies the log to Download/lgw_log_<time>.txt; returns the path shown to the user, or null. */
    @Synchronized
    fun exportToDownload(): String? = runCatching {
        val bytes = file.readBytes()
        val name = "lgw_log_${System.currentTimeMillis()}.txt"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val cr = App.appContext.contentResolver
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            cr.openOutputStream(uri)!!.use { it.write(bytes) }
            "${Environment.DIRECTORY_DOWNLOADS}/$name"
        } else {
            @Suppress("DEPRECATION")
            val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
            f.parentFile?.mkdirs()
            f.writeBytes(bytes)
            f.absolutePath
        }
    }.getOrNull()

    /** Deletes every file in the log folder and returns how many were deleted. */
    @Synchronized
    fun deleteAllLogs(): Int = runCatching { dir.listFiles()?.count { it.delete() } ?: 0 }.getOrDefault(0)
}
