// Stand-in for Android's media store (authority "media"), which Robolectric lacks: rows in an in-memory SQLite
// table, files as real files under a folder (system property media.root, else the app's files dir). Registered
// by the runner and by tests with Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

/**
 * Keeps rows in one in-memory table and each item's bytes in a file under root, created when first
 * opened. Every collection uri reaches that same table, so queries are not filtered by collection
 * as in Android's media store. Any relative path is accepted, where Android rejects folders a
 * collection does not allow.
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    val root: File
        get() = File(System.getProperty("media.root") ?: File(context!!.filesDir, "media").path)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaColumns.DISPLAY_NAME} TEXT, ${MediaColumns.MIME_TYPE} TEXT, " +
                "${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.DATE_MODIFIED} INTEGER, " +
                "${MediaColumns.IS_PENDING} INTEGER DEFAULT 0, ${MediaColumns.DATA} TEXT)",
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val dir = row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty().let { if (it.endsWith("/")) it else "$it/" }
        row.put(MediaColumns.RELATIVE_PATH, dir)
        row.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        row.put(MediaColumns.DATA, File(File(root, dir), row.getAsString(MediaColumns.DISPLAY_NAME)).path)
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.query("files", projection, where, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update("files", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        db.query("files", arrayOf(MediaColumns.DATA), where, args, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("files", where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = db.query("files", arrayOf(MediaColumns.DATA), "${MediaColumns._ID}=?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
            .use { if (it.moveToFirst()) File(it.getString(0)) else throw java.io.FileNotFoundException(uri.toString()) }
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    /** The caller's selection, narrowed to the row of an item uri (…/files/7). */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<out String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val where = if (selection.isNullOrBlank()) "${MediaColumns._ID}=?" else "${MediaColumns._ID}=? AND ($selection)"
        return where to arrayOf(id.toString(), *args.orEmpty())
    }
}
