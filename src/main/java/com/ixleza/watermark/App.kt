/*
 * Installs a process-wide crash handler at application start and publishes the application context
 * for code that has no context of its own. The handler writes the crash time, device details and
 * stack trace to the private file crash/last.txt. showCrashLog reads the same file on a later
 * launch, shows its tail in a toast and deletes it, so each crash is reported once.
 */
package com.ixleza.watermark

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.widget.Toast
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 全局初始化：安装崩溃捕获（把崩溃栈落盘，可由 showCrashLog 以 toast 显示）。
 */
class App : Application() {
    companion object {
        @JvmStatic
        lateinit var appContext: Context
            private set

        fun showCrashLog(ctx: Context) {
            // Any file or toast failure is swallowed, so showing the log can never crash the app
            // itself.
            runCatching {
                val f = File(ctx.getDir("crash", Context.MODE_PRIVATE), "last.txt")
                if (f.exists() && f.length() > 0) {
                    // Trimming first stops trailing blank lines from using up the 14-line budget
                    // that keeps the toast short.
                    val txt = f.readText().trim().lines().takeLast(14).joinToString("\n")
                    Toast.makeText(
                        ctx,
                        "上次发生崩溃，请把这段反馈给开发者：\n$txt",
                        Toast.LENGTH_LONG,
                    ).show()
                    f.delete()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // The existing handler is captured before replacement so the system's normal crash
        // handling still runs after logging.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val sb = StringBuilder()
                sb.append("=== crash ").append(System.currentTimeMillis()).append(" ===\n")
                sb.append("sdk=").append(Build.VERSION.SDK_INT)
                    .append(" ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                    .append("\n")
                sb.append(sw.toString()).append("\n")
                val f = File(getDir("crash", Context.MODE_PRIVATE), "last.txt")
                // writeText overwrites the file, so only the most recent crash is kept.
                f.writeText(sb.toString())
            }
            prev?.uncaughtException(t, e)
                ?: run {
                    Process.killProcess(Process.myPid())
                    Runtime.getRuntime().exit(10)
                }
        }
    }
}
