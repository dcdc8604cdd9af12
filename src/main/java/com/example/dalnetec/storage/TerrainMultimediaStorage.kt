/*
 * Counts, numbers and publishes terrain photos and videos kept in a per-project "multimedia"
 * export folder. Counting and index lookup both go through listMediaFileNames, which queries
 * MediaStore on Android Q and later and lists the legacy export directory on older versions.
 * Either way it keeps only the names that start with the prefix from ExportFileNames.
 * publishCapturedFile checks the capture, takes the next free index and passes the file to
 * PublicExportStorage under the built name. No state is kept between calls, so each call rescans
 * the folder.
 */
package com.example.dalnetec.storage

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import com.example.dalnetec.R
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import java.util.Locale

object TerrainMultimediaStorage {

    private val photoExtensions = setOf("jpg", "jpeg", "png", "heic", "webp")
    private val videoExtensions = setOf("mp4", "3gp", "webm", "mkv", "mov")
    const val RECOMMENDED_VIDEO_DURATION_SECONDS = 25

    data class MediaCounts(
        val photos: Int,
        val videos: Int,
    ) {
        val total: Int get() = photos + videos
    }

    /**
     * Any extension outside the video set counts as a photo, including a name with no dot, whose
     * extension comes out empty; "a.jpg", "b.txt" and "c" are all photos.
     */
    fun countMedia(context: Context, projectName: String?, depCode: String): MediaCounts {
        var photos = 0
        var videos = 0
        listMediaFileNames(context, projectName, depCode).forEach { name ->
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            when {
                isVideoExtension(ext) -> videos++
                else -> photos++
            }
        }
        return MediaCounts(photos, videos)
    }

    /**
     * Returns one past the highest index found, or 1 when no name matches; names ending in 03.jpg
     * and 07.mp4 give 8. Gaps are never reused, so deleting 02 does not change the result.
     */
    fun nextMediaIndex(context: Context, projectName: String?, depCode: String): Int {
        val prefix = ExportFileNames.terrainMediaPrefix(projectName, depCode)
        // Matches "<prefix>NN.<ext>" and captures the two-digit index.
        val regex = Regex("${Regex.escape(prefix)}(\\d{2})\\.[^.]+$", RegexOption.IGNORE_CASE)
        val maxIndex = listMediaFileNames(context, projectName, depCode)
            .mapNotNull { name ->
                regex.find(name)?.groupValues?.getOrNull(1)?.toIntOrNull()
            }
            .maxOrNull()
        return if (maxIndex == null) 1 else maxIndex + 1
    }

    fun isPhotoExtension(ext: String): Boolean =
        ext.lowercase(Locale.ROOT) in photoExtensions

    fun isVideoExtension(ext: String): Boolean =
        ext.lowercase(Locale.ROOT) in videoExtensions

    fun publishCapturedFile(
        context: Context,
        projectName: String?,
        depCode: String,
        source: File,
        mimeType: String,
    ): String {
        // A missing or zero-byte capture is rejected with a localized message before any index is
        // taken.
        if (!source.exists() || source.length() <= 0L) {
            throw IllegalArgumentException(context.getString(R.string.terrain_media_capture_empty))
        }
        // Without a file extension, the MIME subtype is used ("image/jpeg" gives "jpeg"), then
        // "bin" if that is blank too.
        val ext = source.extension.ifBlank {
            mimeType.substringAfterLast('/', mimeType).ifBlank { "bin" }
        }
        val index = nextMediaIndex(context, projectName, depCode)
        val displayName = ExportFileNames.terrainMediaFileName(projectName, depCode, index, ext)
        return PublicExportStorage.publishFile(
            context = context,
            sourceFile = source,
            displayName = displayName,
            mimeType = mimeType,
            projectName = projectName,
            subfolder = "multimedia",
        )
    }

    private fun listMediaFileNames(context: Context, projectName: String?, depCode: String): List<String> {
        val prefix = ExportFileNames.terrainMediaPrefix(projectName, depCode)
        // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY exist only from Android Q, so older versions
        // read the directory directly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listViaMediaStore(context, projectName, prefix)
        } else {
            listViaLegacy(projectName, prefix)
        }
    }

    private fun listViaLegacy(projectName: String?, prefix: String): List<String> {
        val dir = PublicExportStorage.exportDirectoryLegacy(projectName, "multimedia")
        // listFiles returns null when the directory is missing or unreadable, and orEmpty turns
        // that into an empty list.
        return dir.listFiles()?.map { it.name }?.filter { it.startsWith(prefix, ignoreCase = true) }
            .orEmpty()
    }

    private fun listViaMediaStore(context: Context, projectName: String?, prefix: String): List<String> {
        val relativePath = PublicExportStorage.relativeExportPath(projectName, "multimedia")
        val names = mutableListOf<String>()
        val uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The relative path may occur anywhere in RELATIVE_PATH, but the prefix must start
        // DISPLAY_NAME. A null cursor leaves the list empty.
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
            arrayOf("%$relativePath%", "$prefix%"),
            null,
        )?.use { cursor ->
            val column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                names.add(cursor.getString(column))
            }
        }
        // LIKE takes '_' in the prefix as any character: keep only the names that start with it.
        return names.filter { it.startsWith(prefix, ignoreCase = true) }
    }
}
