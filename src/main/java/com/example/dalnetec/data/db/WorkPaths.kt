/*
 * Finds the app's work folder and the database and projects.json paths inside it, caching the
 * folder after the first lookup. That first lookup picks the app-specific external Documents
 * folder, or internal storage when none is available, creates it and copies older files into it
 * without overwriting anything. invalidateCache clears the cache and closes the WorkDb instance,
 * so the next lookup resolves the folder and runs the copy step again. databaseFile,
 * projectsJsonFile and workDirectory all go through workDirectoryInfo. The legacy path getters do
 * not.
 */
package com.example.dalnetec.data.db

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File

object WorkPaths {

    private const val TAG = "WorkPaths"
    const val WORK_DIR_NAME = "DalneTec"

    data class WorkDirectoryInfo(
        val directory: File,
    )

    /**
     * Volatile makes a value cached by one thread visible to the others.
     */
    @Volatile
    private var cachedInfo: WorkDirectoryInfo? = null

    fun invalidateCache() {
        cachedInfo = null
        // Also closes the shared WorkDb instance, so call this whenever the work folder must be
        // looked up again.
        WorkDb.closeInstance()
    }

    /** Legacy public folder (Documents), sometimes unreadable for the app. */
    fun legacyPublicWorkDirectory(): File =
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            WORK_DIR_NAME,
        )

    fun workDirectoryInfo(context: Context): WorkDirectoryInfo {
        // Returns before folder creation and migration, so those run once for each cache lifetime.
        cachedInfo?.let { return it }
        val app = context.applicationContext
        // App-specific storage.
        val appDir = resolveWorkDirectory(app)
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        // Copies an existing database from the legacy public location (if readable).
        migrateFromLegacyPublic(app, appDir)
        return WorkDirectoryInfo(directory = appDir).also { cachedInfo = it }
    }

    /**
     * The app's work folder (/Android/data/.../files/Documents/DalneTec/),
     * or filesDir/DalneTec if external storage is not available.
     */
    private fun resolveWorkDirectory(app: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable. The folder then
        // becomes filesDir/DalneTec.
        val documentsAppSpecific = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: app.filesDir
        return File(documentsAppSpecific, WORK_DIR_NAME)
    }

    /** Migrates from the public Documents/DalneTec and the legacy filesDir if needed. */
    private fun migrateFromLegacyPublic(app: Context, targetDir: File) {
        val legacyPublic = legacyPublicWorkDirectory()
        // The database's -wal and -shm sidecar files are copied along with it.
        copyReadableFileIfPresent(legacyPublic, targetDir, "dalnetec_work.db", listOf("-wal", "-shm"))
        copyReadableFileIfPresent(legacyPublic, targetDir, "projects.json", emptyList())

        // The internal projects.json is used only when no target file exists yet and the public
        // one was not copied.
        val legacyInternalJson = legacyProjectsJsonFile(app)
        val targetJson = File(targetDir, "projects.json")
        if (!targetJson.exists() && legacyInternalJson.exists() && legacyInternalJson.canRead()) {
            try {
                legacyInternalJson.copyTo(targetJson)
            } catch (e: Exception) {
                Log.w(TAG, "Migration projects.json interne impossible", e)
            }
        }
    }

    private fun copyReadableFileIfPresent(
        fromDir: File,
        toDir: File,
        name: String,
        sidecarSuffixes: List<String>,
    ) {
        val source = File(fromDir, name)
        val dest = File(toDir, name)
        // A missing source or an existing destination skips the whole copy, sidecars included.
        if (!source.exists() || dest.exists()) return
        if (!source.canRead()) {
            // Public file present but unreadable.
            if (name == "dalnetec_work.db") {
                Log.i(
                    TAG,
                    "Ancienne base dans Documents/DalneTec non lisible ; données dans ${toDir.absolutePath}",
                )
            }
            return
        }
        try {
            // The main file is copied first and sidecars only afterwards. If a sidecar copy
            // throws, the main copy stays and the error is only logged.
            source.copyTo(dest)
            sidecarSuffixes.forEach { suffix ->
                val sidecarSource = File(fromDir, name + suffix)
                if (sidecarSource.exists() && sidecarSource.canRead()) {
                    sidecarSource.copyTo(File(toDir, name + suffix))
                }
            }
            Log.i(TAG, "Reprise $name depuis ${fromDir.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "Migration $name impossible", e)
        }
    }

    /** Path shown after an export (the public folder the user can see). */
    fun publicExportDisplayPath(): String =
        "${Environment.DIRECTORY_DOCUMENTS}/$WORK_DIR_NAME"

    fun workDirectory(context: Context): File =
        workDirectoryInfo(context).directory

    fun databaseFile(context: Context): File =
        File(workDirectory(context), "dalnetec_work.db")

    fun projectsJsonFile(context: Context): File =
        File(workDirectory(context), "projects.json")

    /**
     * Points into the app's standard databases folder and bypasses the cache and migration.
     */
    fun legacyDatabaseFile(context: Context): File =
        context.applicationContext.getDatabasePath("dalnetec_work.db")

    fun legacyProjectsJsonFile(context: Context): File =
        File(context.applicationContext.filesDir, "projects.json")
}
