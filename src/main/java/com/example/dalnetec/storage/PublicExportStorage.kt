/*
 * Places export files in a public Documents/DalneTec folder, grouped by project folder and
 * optional subfolder, and builds the readable path to show the user. On Android 10 and above each
 * write inserts a MediaStore entry under a relative path and streams into it; on older versions it
 * writes a plain File under WorkPaths' legacy directory. publishFile copies an existing file,
 * while openExportStream hands a stream to a writer callback, and both return a display path or an
 * absolute path. trimExportSubfolder removes older files from one subfolder, sorted by
 * modification time.
 */
package com.example.dalnetec.storage

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.dalnetec.R
import com.example.dalnetec.data.db.WorkPaths
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/**
 * Public export into Documents/DalneTec/<project>/.
 *
 * Android 10+: MediaStore. Earlier versions: the file directly.
 */
object PublicExportStorage {

    /**
     * "_sauvegardes" is treated as a project name, so it goes through
     * ExportFileNames.projectFolder like any real project.
     */
    fun displayAppBackupsFolder(): String = displayFolder("_sauvegardes")

    fun displayAppBackupPath(fileName: String): String =
        displayPath("_sauvegardes", fileName)

    /**
     * With no project the base path is returned alone; otherwise the mapped project folder is
     * appended, e.g. base/projectFolder(P).
     */
    fun displayFolder(projectName: String? = null): String {
        val base = WorkPaths.publicExportDisplayPath()
        val folder = projectName?.let { ExportFileNames.projectFolder(it) }
        return if (folder != null) "$base/$folder" else base
    }

    fun displayPath(
        projectName: String?,
        fileName: String,
        subfolder: String? = null,
    ): String {
        val basePath = displayFolder(projectName)
        return if (subfolder != null) "$basePath/$subfolder/$fileName" else "$basePath/$fileName"
    }

    /**
     * Nests the project folder, then the subfolder, under the legacy work directory and creates
     * any missing levels, e.g. project P with subfolder s gives legacy/projectFolder(P)/s.
     */
    fun exportDirectoryLegacy(projectName: String? = null, subfolder: String? = null): File {
        var dir = WorkPaths.legacyPublicWorkDirectory()
        projectName?.let { dir = File(dir, ExportFileNames.projectFolder(it)) }
        subfolder?.let { dir = File(dir, it) }
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun publishFile(
        context: Context,
        sourceFile: File,
        displayName: String,
        mimeType: String,
        projectName: String? = null,
        subfolder: String? = null,
    ): String {
        val appContext = context.applicationContext
        // The two branches return different kinds of string: a display path built from displayPath
        // on Q and above, and the real absolute file path below Q.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishViaMediaStore(appContext, sourceFile, displayName, mimeType, projectName, subfolder)
        } else {
            publishViaLegacyFile(sourceFile, displayName, projectName, subfolder)
        }
    }

    /**
     * The writer receives the open stream, which use closes after the writer returns or throws, so
     * the writer does not need to close it.
     */
    fun openExportStream(
        context: Context,
        displayName: String,
        mimeType: String,
        projectName: String? = null,
        subfolder: String? = null,
        writer: (OutputStream) -> Unit,
    ): String {
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, buildRelativeExportPath(projectName, subfolder))
            }
            val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            // A null insert becomes an IllegalStateException through error(), carrying the
            // localized message with the target folder.
            val uri = appContext.contentResolver.insert(collection, values)
                ?: error(appContext.getString(R.string.export_error_create_file, displayFolder(projectName)))
            try {
                val stream = appContext.contentResolver.openOutputStream(uri)
                    ?: error(appContext.getString(R.string.export_error_write_stream))
                stream.use(writer)
            } catch (e: Throwable) {
                runCatching { appContext.contentResolver.delete(uri, null, null) }
                throw e
            }
            // The caller gets the readable path and not the content Uri.
            return displayPath(projectName, displayName, subfolder)
        }
        val dir = exportDirectoryLegacy(projectName, subfolder)
        val file = File(dir, displayName)
        // outputStream truncates a file that already has this name, so an earlier export with the
        // same name is replaced.
        file.outputStream().use(writer)
        return file.absolutePath
    }

    /** Relative public path used by MediaStore (Documents/DalneTec/...). */
    fun relativeExportPath(projectName: String?, subfolder: String? = null): String =
        buildRelativeExportPath(projectName, subfolder)

    /**
     * Keeps the [keep] newest files in an export subfolder.
     */
    fun trimExportSubfolder(
        context: Context,
        subfolder: String,
        keep: Int,
        projectName: String? = null,
    ) {
        // A keep below 1 returns without deleting, so this method never empties a folder.
        if (keep < 1) return
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The selection compares RELATIVE_PATH exactly, and MediaStore stores it with a
            // trailing slash, so the slash is added for rows to match.
            val relativePath = buildRelativeExportPath(projectName, subfolder).let { path ->
                if (path.endsWith("/")) path else "$path/"
            }
            val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val ids = mutableListOf<Long>()
            // If the query fails, ids stays empty and nothing is deleted.
            runCatching {
                appContext.contentResolver.query(
                    collection,
                    arrayOf(MediaStore.MediaColumns._ID),
                    "${MediaStore.MediaColumns.RELATIVE_PATH}=?",
                    arrayOf(relativePath),
                    "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns._ID} DESC",
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    // Rows arrive newest first, with ties broken by the higher id, so after five
                    // rows with keep 2, drop leaves the three oldest for deletion.
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(idCol))
                    }
                }
            }
            // Each delete is wrapped on its own, so one failure does not stop the remaining
            // deletions.
            ids.drop(keep).forEach { id ->
                val uri = ContentUris.withAppendedId(collection, id)
                runCatching { appContext.contentResolver.delete(uri, null, null) }
            }
        } else {
            val dir = exportDirectoryLegacy(projectName, subfolder)
            // Only plain files count, and a null listing (unreadable directory) ends the trim
            // without deleting anything.
            val files = dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
                ?: return
            files.drop(keep).forEach { runCatching { it.delete() } }
        }
    }

    /**
     * With project P and subfolder s the result is Documents/DalneTec/projectFolder(P)/s, and with
     * both null it is just Documents/DalneTec.
     */
    private fun buildRelativeExportPath(projectName: String?, subfolder: String? = null): String {
        val root = "${Environment.DIRECTORY_DOCUMENTS}/DalneTec"
        val group = projectName?.let { ExportFileNames.projectFolder(it) }
        return when {
            // A blank subfolder is ignored. Project null with subfolder "x" gives
            // Documents/DalneTec/x.
            group != null && !subfolder.isNullOrBlank() -> "$root/$group/$subfolder"
            group != null -> "$root/$group"
            !subfolder.isNullOrBlank() -> "$root/$subfolder"
            else -> root
        }
    }

    /**
     * Follows the same insert, write, delete-on-failure order as openExportStream, but copies the
     * bytes of source instead of calling a writer.
     */
    private fun publishViaMediaStore(
        context: Context,
        source: File,
        displayName: String,
        mimeType: String,
        projectName: String?,
        subfolder: String? = null,
    ): String {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, buildRelativeExportPath(projectName, subfolder))
        }
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = context.contentResolver.insert(collection, values)
            ?: error(context.getString(R.string.export_error_create_file, displayFolder(projectName)))
        try {
            val out = context.contentResolver.openOutputStream(uri)
                ?: error(context.getString(R.string.export_error_write_stream))
            // Both the MediaStore stream and the file input are closed by use even when the copy
            // throws.
            out.use { stream ->
                FileInputStream(source).use { input -> input.copyTo(stream) }
            }
        } catch (e: Throwable) {
            runCatching { context.contentResolver.delete(uri, null, null) }
            throw e
        }
        return displayPath(projectName, displayName, subfolder)
    }

    private fun publishViaLegacyFile(
        source: File,
        displayName: String,
        projectName: String?,
        subfolder: String? = null,
    ): String {
        val dir = exportDirectoryLegacy(projectName, subfolder)
        val target = File(dir, displayName)
        // overwrite = true replaces an existing target with the same name; the source file is left
        // in place.
        source.copyTo(target, overwrite = true)
        return target.absolutePath
    }
}
