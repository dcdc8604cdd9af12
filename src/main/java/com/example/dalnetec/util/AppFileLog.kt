package com.example.dalnetec.util

import android.content.Context
import com.example.dalnetec.storage.PublicExportStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's text log (filesDir/_logs/[LOG_FILE_NAME]), one time-stamped line per
 * event. Never throws: an unreadable log must not block the app.
 */
object AppFileLog {

    const val LOG_FILE_NAME = "journal_dalnetec.txt"
    private const val LOG_SUBFOLDER = "_logs"

    @Volatile
    private var appContext: Context? = null

    /** Keeps the context for [append] without one and opens the session with a start line. */
    fun init(context: Context) {
        appContext = context.applicationContext
        append(context, "App", "Démarrage ${appVersionLabel(context)}")
    }

    fun logFile(context: Context): File =
        File(File(context.applicationContext.filesDir, LOG_SUBFOLDER), LOG_FILE_NAME)

    /** Uses the context saved by [init]; nothing is written before it. */
    fun append(tag: String, message: String) {
        appContext?.let { append(it, tag, message) }
    }

    @Synchronized
    fun append(context: Context, tag: String, message: String) {
        try {
            val file = logFile(context)
            file.parentFile?.mkdirs()
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
            file.appendText("$stamp [$tag] $message\n")
        } catch (_: Throwable) {
            // Log unavailable: the event is lost, the app goes on.
        }
    }

    fun privateLogPath(context: Context): String = logFile(context).absolutePath

    fun publicLogDisplayPath(): String =
        PublicExportStorage.displayPath(null, LOG_FILE_NAME, LOG_SUBFOLDER)

    /** Copies the journal to Documents/DalneTec/_logs/ and returns the path shown to the user. */
    @Synchronized
    fun publishToPublicStorage(context: Context): String =
        PublicExportStorage.publishFile(
            context = context,
            sourceFile = logFile(context),
            displayName = LOG_FILE_NAME,
            mimeType = "text/plain",
            subfolder = LOG_SUBFOLDER,
        )
}
