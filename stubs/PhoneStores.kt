/*
 * Stand-ins for the phone's media store and MMS store: content providers over an in-memory SQLite
 * database with the columns the app reads, answering its queries (selection, arguments and order
 * included) and opening each item's file. add() puts an item in; install() registers both.
 */
package rivalpair.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

abstract class SqlStore(schema: List<String>) : ContentProvider() {
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply { schema.forEach(::execSQL) }
    /** The table and row filter that a URI names. */
    abstract fun table(uri: Uri): Pair<String, String?>
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (table, filter) = table(uri)
        val where = listOfNotNull(filter, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query(table, projection, where, selectionArgs, null, null, sortOrder)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (table, filter) = table(uri)
        val path = db.rawQuery("SELECT _data FROM $table WHERE $filter", null).use { require(it.moveToFirst()); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    fun add(table: String, values: ContentValues) = db.insertOrThrow(table, null, values)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}

class MediaStoreStandIn : SqlStore(listOf("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT, _size INTEGER, date_modified INTEGER, mime_type TEXT, _data TEXT)")) {
    override fun table(uri: Uri) = "files" to uri.lastPathSegment!!.toLongOrNull()?.let { "_id=$it" }
    override fun getType(uri: Uri): String? = query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    fun add(file: File, image: Boolean, mime: String) = add("files", ContentValues().apply {
        put("media_type", if (image) MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE else MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        put("_display_name", file.name); put("_size", file.length()); put("date_modified", file.lastModified() / 1000); put("mime_type", mime); put("_data", file.path)
    })
}

class MmsStoreStandIn : SqlStore(listOf(
    "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, date INTEGER, msg_box INTEGER, sub TEXT)",
    "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, cl TEXT, text TEXT, _data TEXT)",
    "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
)) {
    // content://mms, content://mms/part, content://mms/part/<id> and content://mms/<id>/addr
    override fun table(uri: Uri): Pair<String, String?> = uri.pathSegments.let { p ->
        when {
            p.isEmpty() -> "pdu" to null
            p[0] == "part" -> "part" to p.getOrNull(1)?.toLong()?.let { "_id=$it" }
            p.getOrNull(1) == "addr" -> "addr" to "msg_id=${p[0].toLong()}"
            else -> "pdu" to "_id=${p[0].toLong()}"
        }
    }
}

object PhoneStores {
    fun media(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    fun mms(): MmsStoreStandIn = Robolectric.setupContentProvider(MmsStoreStandIn::class.java, "mms")
}
