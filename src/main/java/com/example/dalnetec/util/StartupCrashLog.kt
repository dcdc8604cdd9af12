/*
 * Records crashes for later reading. `install` wraps the process-wide uncaught-exception handler,
 * and `write` reports caught exceptions. Both paths end in `writeToFiles`, which builds one text
 * report with the time, the source, the stack trace and each cause. That method adds a one-line
 * summary to `AppFileLog`, then writes the same report to up to four files.
 */
package com.example.dalnetec.util

import android.app.Application
import android.content.Context
import android.util.Log
import com.example.dalnetec.data.db.WorkPaths
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each write replaces the file's content, so only the latest crash is kept.
 */
const val CRASH_LOG_FILE_NAME = "dernier_plantage.txt"

private const val TAG = "DalneTec"

/**
 * Catches crashes and writes them to [CRASH_LOG_FILE_NAME], at the top and in `_logs`,
 * of the work folder, then of the app's internal storage.
 */
object StartupCrashLog {

    fun install(application: Application) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Plantage non intercepté", throwable)
            writeToFiles(application, throwable, source = "uncaught")
            // This runs after the files are written, so the report exists before default handling
            // takes over; if no handler was set, nothing more happens.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    fun write(
        context: Context,
        throwable: Throwable,
        source: String = "caught",
    ) {
        Log.e(TAG, "Plantage ($source)", throwable)
        writeToFiles(context.applicationContext, throwable, source)
    }

    private fun writeToFiles(app: Context, throwable: Throwable, source: String) {
        // Local time, to the second, as in yyyy-MM-dd HH:mm:ss.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(Date())
        val body = buildString {
            appendLine("DalneTec — trace de plantage")
            appendLine("Date : $timestamp")
            appendLine("Source : $source")
            appendLine()
            appendLine(throwable.stackTraceToString())
            // This walks the cause chain until it reaches null, adding a class-and-message header
            // before each nested trace.
            var cause = throwable.cause
            while (cause != null) {
                appendLine()
                appendLine("Cause : ${cause.javaClass.name}: ${cause.message}")
                appendLine(cause.stackTraceToString())
                cause = cause.cause
            }
        }
        AppFileLog.append(app, "Crash", "$source — ${throwable.javaClass.simpleName}: ${throwable.message}")
        // Insertion order sets the write order: the work folder first, then internal storage. If
        // two paths are equal, that file is written only once.
        val targets = linkedSetOf<File>()
        try {
            targets.add(File(WorkPaths.workDirectory(app), "_logs/$CRASH_LOG_FILE_NAME"))
            targets.add(File(WorkPaths.workDirectory(app), CRASH_LOG_FILE_NAME))
        } catch (_: Exception) {
            // Work folder out of reach: only internal storage is used.
        }
        targets.add(File(app.filesDir, "_logs/$CRASH_LOG_FILE_NAME"))
        targets.add(File(app.filesDir, CRASH_LOG_FILE_NAME))
        // Each file has its own try block, so one failed write does not stop the others.
        for (file in targets) {
            try {
                file.parentFile?.mkdirs()
                file.writeText(body)
            } catch (e: Exception) {
                Log.w(TAG, "Impossible d'écrire ${file.absolutePath}", e)
            }
        }
    }
}
