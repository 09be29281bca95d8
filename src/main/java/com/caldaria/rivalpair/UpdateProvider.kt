/*
 * Exposes one cached file, verified-update.apk, to other apps through a content URI. Every access
 * goes through file(uri), which accepts only the /apk path and a file that exists. openFile also
 * accepts only read mode, and insert, delete and update always throw.
 */
package com.caldaria.rivalpair

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Read-only content://com.caldaria.rivalpair.update/apk: the APK SafeUpdateActivity verified. */
class UpdateProvider : ContentProvider() {
    override fun onCreate() = true
    private fun file(uri: Uri): File {
        // Any other path fails with IllegalArgumentException before the cache is looked at.
        require(uri.path == "/apk")
        return File(context!!.cacheDir, "verified-update.apk").also { if (!it.isFile) throw FileNotFoundException("No verified update") }
    }
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A "w" or "rw" request fails here, so the installer can read the copy but not change it.
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        // Returns one fixed row with the display name and the current size, whatever projection or
        // selection is asked for.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("RivalPair-update.apk", file.length())) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
