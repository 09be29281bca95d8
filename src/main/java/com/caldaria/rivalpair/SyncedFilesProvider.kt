/*
 * Serves files from the synced folders through a read-only content provider. Each request maps its
 * URI to a local file: the first path segment is the folder, and the remaining segments form a
 * relative path passed to FolderSync.localPath. The provider returns a MIME type, a read-only
 * descriptor, or a one-row name and size cursor, and throws on insert, delete and update.
 */
package com.caldaria.rivalpair

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * Read-only access to locally synced files, addressed as /<folder>/<relative path>.
 */
internal class SyncedFilesProvider : ContentProvider() {
    /**
     * Example: /trip/day1/a.jpg gives folder trip and relative path day1/a.jpg. Fewer than two
     * segments, or a path that is not an existing regular file, throws IllegalArgumentException.
     */
    private fun file(uri: Uri): File {
        val segments = uri.pathSegments
        require(segments.size >= 2)
        val relative = segments.drop(1).joinToString("/")
        val file = FolderSync.localPath(context!!, segments.first(), relative)
        require(file.isFile)
        return file
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String {
        // The extension is lowercased so A.JPG maps like a.jpg; an unknown or missing extension
        // falls back to application/octet-stream.
        val extension = file(uri).extension.lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly r, such as rw or w, is rejected with
        // IllegalArgumentException.
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = file(uri)
        // Projection, selection and sort order are ignored; the single row holds the file name and
        // its size in bytes.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    /**
     * The write operations all throw, since the provider only serves reads.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()
}
