/*
 * Stand-in for the device's MediaStore provider (authority "media") under Robolectric: the images,
 * video and downloads collections of the "external" and "external_primary" volumes. Rows live in
 * an in-memory SQLite table, the written bytes in files under the app's files dir (media/<relative
 * path>/<name>, the DATA column). Declared in the test manifest; Robolectric's own FakeMediaProvider
 * takes the "media" authority first unless -Drobolectric.installFakeMediaProvider=false is set.
 */
package com.ixleza.watermark.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE media (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, kind, ${COLUMNS.joinToString()})")
        return true
    }

    /** Collection ("images", "video" or "downloads") and item id of a media URI. */
    private fun parse(uri: Uri): Pair<String, String?> {
        val s = uri.pathSegments
        val kind = s.getOrNull(1)
        val idAt = if (kind == "downloads") 2 else if ((kind == "images" || kind == "video") && s.getOrNull(2) == "media") 3 else -1
        require(idAt > 0 && s[0] in VOLUMES && s.size <= idAt + 1) { "Unknown URI $uri" }
        return kind!! to s.getOrNull(idAt)
    }

    /** WHERE clause for [uri] plus the caller's own selection, with every value as a parameter. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String, Array<String>> {
        val (kind, id) = parse(uri)
        val sql = "kind = ?" + (if (id != null) " AND ${MediaColumns._ID} = ?" else "") +
            (if (selection.isNullOrBlank()) "" else " AND ($selection)")
        return sql to (listOfNotNull(kind, id) + args.orEmpty()).toTypedArray()
    }

    private fun files(uri: Uri, selection: String?, args: Array<out String>?): List<File> {
        val (sql, a) = where(uri, selection, args)
        return db.query("media", arrayOf(MediaColumns.DATA), sql, a, null, null, null).use { c ->
            List(c.count) { c.moveToPosition(it); File(c.getString(0)) }
        }
    }

    /** Like MediaStore: default folder per collection, "dir/" paths, and "name (n).ext" when the name is taken. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (kind, id) = parse(uri)
        require(id == null) { "Insert into item $uri" }
        val v = ContentValues(values ?: ContentValues())
        val now = System.currentTimeMillis()
        val rel = (v.getAsString(MediaColumns.RELATIVE_PATH) ?: DIRS.getValue(kind)).trimEnd('/') + "/"
        val name = v.getAsString(MediaColumns.DISPLAY_NAME) ?: now.toString()
        val dot = name.lastIndexOf('.').let { if (it < 0) name.length else it }
        val dir = File(context!!.filesDir, "media/$rel").apply { mkdirs() }
        var f = File(dir, name)
        var n = 0
        while (!f.createNewFile()) f = File(dir, name.substring(0, dot) + " (${++n})" + name.substring(dot))
        v.put("kind", kind)
        v.put(MediaColumns.DISPLAY_NAME, f.name)
        v.put(MediaColumns.RELATIVE_PATH, rel)
        v.put(MediaColumns.DATA, f.path)
        if (!v.containsKey(MediaColumns.DATE_ADDED)) v.put(MediaColumns.DATE_ADDED, now / 1000)
        if (!v.containsKey(MediaColumns.DATE_MODIFIED)) v.put(MediaColumns.DATE_MODIFIED, now / 1000)
        return ContentUris.withAppendedId(uri, db.insertOrThrow("media", null, v))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.query("media", projection, sql, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.update("media", values, sql, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        files(uri, selection, selectionArgs).forEach { it.delete() }
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.delete("media", sql, args)
    }

    /** Opens an item's file; [mode] is r, w, wt, wa, rw or rwt. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = parse(uri).second?.let { files(uri, null, null).singleOrNull() } ?: throw FileNotFoundException("No item $uri")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = parse(uri).second?.let {
        query(uri, arrayOf(MediaColumns.MIME_TYPE), null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    private companion object {
        val VOLUMES = setOf("external", "external_primary")
        val DIRS = mapOf("images" to "Pictures", "video" to "Movies", "downloads" to "Download")
        val COLUMNS = listOf(
            MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE, MediaColumns.DATE_TAKEN,
            MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED, MediaColumns.SIZE, MediaColumns.DURATION,
            MediaColumns.WIDTH, MediaColumns.HEIGHT, MediaColumns.IS_PENDING, MediaColumns.DATA,
        )
    }
}
