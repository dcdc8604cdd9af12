/*
 * Gathers up to two non-empty files, the app journal and one crash trace, and offers them to a
 * mail app through the system share chooser. The files are shared as FileProvider content URIs
 * with a read grant. logFiles decides which files qualify, and sendLogsByEmail builds a single or
 * multiple send intent from them. An empty list or any exception ends in a toast instead of a
 * share.
 */
package com.example.dalnetec.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.dalnetec.R
import com.example.dalnetec.data.db.WorkPaths
import java.io.File

/**
 * Sends the app log and the last crash trace by e-mail (share chooser).
 */
object DebugLogShare {

    fun sendLogsByEmail(context: Context) {
        try {
            val files = logFiles(context)
            if (files.isEmpty()) {
                Toast.makeText(context, R.string.debug_logs_no_file, Toast.LENGTH_LONG).show()
                return
            }
            // getUriForFile throws if the authority or the file's folder is not covered by the
            // app's FileProvider setup. That exception lands in the catch below.
            val authority = "${context.packageName}.fileprovider"
            val uris = ArrayList<Uri>(files.map { FileProvider.getUriForFile(context, authority, it) })
            // With one file, a plain send carries a single Uri; with two, ACTION_SEND_MULTIPLE
            // carries the whole list.
            val send = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            send.type = "text/plain"
            send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.debug_logs_subject))
            send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.debug_logs_body))
            // The clip carries the read grant through the chooser to the chosen mail app.
            send.clipData = ClipData.newRawUri(null, uris[0]).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(send, context.getString(R.string.debug_logs_chooser))
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.debug_logs_error, Toast.LENGTH_LONG).show()
        }
    }

    /** The app journal, then the first crash file found where [StartupCrashLog] writes it. */
    private fun logFiles(context: Context): List<File> {
        val app = context.applicationContext
        // The journal counts only if it exists as a regular file with at least one byte.
        val journal = AppFileLog.logFile(app).takeIf { it.isFile && it.length() > 0L }
        val crashCandidates = buildList {
            // A failure to resolve the work directory is swallowed, so the filesDir candidates are
            // still checked.
            runCatching { WorkPaths.workDirectory(app) }.getOrNull()?.let { work ->
                add(File(work, "_logs/$CRASH_LOG_FILE_NAME"))
                add(File(work, CRASH_LOG_FILE_NAME))
            }
            add(File(app.filesDir, "_logs/$CRASH_LOG_FILE_NAME"))
            add(File(app.filesDir, CRASH_LOG_FILE_NAME))
        }
        // Candidates are checked in order: work _logs, work root, filesDir _logs, filesDir root.
        // The first non-empty one wins.
        val crash = crashCandidates.firstOrNull { it.isFile && it.length() > 0L }
        // The result holds zero, one or two files, with the journal first when present.
        return listOfNotNull(journal, crash)
    }
}
