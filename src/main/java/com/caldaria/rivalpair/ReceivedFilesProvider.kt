/*
 * Exposes files under the received-files directory as read-only content, answering type, name and
 * size queries and refusing inserts, deletes and updates.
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

class ReceivedFilesProvider:ContentProvider(){
override fun onCreate()=true
/**
 * The path is resolved against the root and canonicalized, so a path such as /../other ends up
 * outside the root and fails; the result must lie strictly inside the root and be a regular file,
 * or IllegalArgumentException is thrown.
 */
private fun file(u:Uri):File{val root=FileTransfers.received(context!!);val f=File(root,u.path!!.trimStart(*charArrayOf())).canonicalFile;require(f.path.startsWith(root.path+File.separator)&&f.isFile);return f}
override fun getType(u:Uri)=MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(u).extension.lowercase(Locale.ROOT))?:"application/octet-stream"
@Throws(FileNotFoundException::class)
override fun openFile(u:Uri,m:String):ParcelFileDescriptor{require(m=="r");return ParcelFileDescriptor.open(file(u),ParcelFileDescriptor.MODE_READ_ONLY)}
/**
 * Projection, selection and order are ignored; the cursor has one row of name and byte length.
 */
override fun query(u:Uri,p:Array<out String>?,s:String?,a:Array<out String>?,o:String?):Cursor{val f=file(u);return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE)).apply{addRow(arrayOf(f.name,f.length()))}}
override fun insert(u:Uri,v:ContentValues?):Uri?=throw UnsupportedOperationException()
override fun delete(u:Uri,s:String?,a:Array<out String>?):Int=throw UnsupportedOperationException()
override fun update(u:Uri,v:ContentValues?,s:String?,a:Array<out String>?):Int=throw UnsupportedOperationException()
}
