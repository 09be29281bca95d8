/*
 * Answers JSON requests about the device's shared photos and videos through MediaStore. request
 * checks permission and dispatches by path to paged listing, metadata with a SHA-256 hash, chunked
 * byte reads and JPEG thumbnails, and turns any thrown error into a 409 carrying its message.
 * Every operation names media by a numeric id plus kind "image" or "video", which uri checks and
 * resolves to a content URI. A client pages through list with the returned next id, then fetches a
 * file through repeated read calls, passing back each returned offset.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object MediaGallery {
    /**
     * On API 33 and later both image and video read permissions are required; older releases need
     * only external storage read permission.
     */
    fun allowed(c: Context) = if (Build.VERSION.SDK_INT >= 33) {
        c.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                c.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED
    } else c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun uri(id: Long, kind: String): Uri {
        // Rejects non-positive ids and any other kind with IllegalArgumentException, which request
        // reports as a 409.
        require(id > 0 && kind in listOf("image", "video"))
        return ContentUris.withAppendedId(if (kind == "image") MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
    }

    private fun metadata(c: Context, id: Long, kind: String): JSONObject {
        val media = uri(id, kind)
        c.contentResolver.query(media, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE), null, null, null).use { cursor ->
            require(cursor?.moveToFirst() == true) { "Media no longer exists" }
            // Values follow the projection's column order; a missing name for image id 42 becomes
            // "image-42".
            return JSONObject().put("id", id.toString()).put("kind", kind).put("name", cursor.getString(0) ?: "$kind-$id").put("size", cursor.getLong(1)).put("modified", cursor.getLong(2)).put("mime", cursor.getString(3) ?: "application/octet-stream")
        }
    }

    fun request(c: Context, path: String, b: JSONObject): Pair<Int, JSONObject> {
        // status answers even without permission, so the client can learn whether the user must
        // still grant it.
        if (path == "status") return 200 to JSONObject().put("permission", allowed(c))
        return try {
            require(allowed(c)) { "Allow photo and video sharing on your phone first" }
            when (path) {
                "list" -> 200 to list(c, b)
                "info" -> 200 to info(c, b)
                "read" -> 200 to read(c, b)
                "thumbnail" -> 200 to thumbnail(c, b)
                else -> 404 to JSONObject().put("error", "Unknown gallery operation")
            }
        } catch (e: Exception) {
            // Covers require failures, unparsable ids and missing keys alike, with a generic text
            // when the exception has no message.
            409 to JSONObject().put("error", e.message ?: "Media unavailable")
        }
    }

    /**
     * Hashes the whole stream in 128 KiB blocks, between two metadata reads, so that a concurrent
     * edit can be detected.
     */
    private fun info(c: Context, b: JSONObject): JSONObject {
        val id = b.getString("id").toLong()
        val kind = b.getString("kind")
        val first = metadata(c, id, kind)
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        c.contentResolver.openInputStream(uri(id, kind)).use { input ->
            val buffer = ByteArray(131_072)
            while (true) {
                val n = input!!.read(buffer)
                if (n < 0) break
                total += n
                digest.update(buffer, 0, n)
            }
        }
        // Reject the hash if the media was modified while it was being read
        val check = metadata(c, id, kind)
        // The byte count must also equal the reported size, so a truncated stream fails even if
        // size and timestamp are unchanged.
        require(first.getLong("modified") == check.getLong("modified") && first.getLong("size") == check.getLong("size") && total == check.getLong("size")) { "Media changed during scan" }
        return first.put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
    }

    private fun list(c: Context, b: JSONObject): JSONObject {
        val before = b.optLong("before", Long.MAX_VALUE)
        val items = JSONArray()
        // Ordering newest-first by id with _id<before gives keyset paging, starting at the newest
        // item when before is absent; zero-size entries are skipped and the loop stops after 100
        // rows.
        c.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE), "(media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) AND _size>0 AND _id<?", arrayOf(before.toString()), "_id DESC").use { cursor ->
            while (cursor != null && cursor.moveToNext() && items.length() < 100) items.put(JSONObject().put("id", cursor.getLong(0).toString()).put("kind", if (cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) "image" else "video").put("name", cursor.getString(2) ?: "media-${cursor.getLong(0)}").put("size", cursor.getLong(3)).put("modified", cursor.getLong(4)).put("mime", cursor.getString(5) ?: "application/octet-stream"))
        }
        // A full page means there may be more; the last id is the cursor for the next page
        return JSONObject().put("items", items).put("next", if (items.length() == 100) items.getJSONObject(items.length() - 1).getString("id") else JSONObject.NULL)
    }

    /**
     * Returns up to 256 KiB starting at offset as Base64, plus the offset for the next call.
     */
    private fun read(c: Context, b: JSONObject): JSONObject {
        val id = b.getString("id").toLong()
        val kind = b.getString("kind")
        val offset = b.getLong("offset")
        val info = metadata(c, id, kind)
        require(offset >= 0 && offset <= info.getLong("size"))
        // Example: size 300000 and offset 262144 give count 37856; an offset equal to size gives
        // count 0, empty data and an unchanged offset, which marks the end.
        val count = minOf(262_144L, info.getLong("size") - offset).toInt()
        val data = ByteArray(count)
        c.contentResolver.openFileDescriptor(uri(id, kind), "r")!!.use { descriptor ->
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                input.channel.position(offset)
                var done = 0
                while (done < count) {
                    val n = input.read(data, done, count - done)
                    // Reaching end of stream before count bytes means the file shrank after its
                    // metadata was read.
                    if (n < 0) throw EOFException("Media changed")
                    done += n
                }
            }
        }
        return JSONObject().put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("offset", offset + count)
    }

    private fun thumbnail(c: Context, b: JSONObject): JSONObject {
        val id = b.getString("id").toLong()
        val kind = b.getString("kind")
        // Called only to check id and kind before any thumbnail lookup.
        uri(id, kind)
        val source = if (Build.VERSION.SDK_INT >= 29) c.contentResolver.loadThumbnail(uri(id, kind), Size(256, 256), null) else if (kind == "image") @Suppress("DEPRECATION") MediaStore.Images.Thumbnails.getThumbnail(c.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null) else @Suppress("DEPRECATION") MediaStore.Video.Thumbnails.getThumbnail(c.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        require(source != null) { "Thumbnail unavailable" }
        // Shrinks the image so its longer side is at most 256 and never enlarges it: 1024x768
        // gives scale 0.25 and 256x192.
        val scale = minOf(1.0, 256.0 / maxOf(source.width, source.height))
        val bitmap = Bitmap.createScaledBitmap(source, maxOf(1, (source.width * scale).toInt()), maxOf(1, (source.height * scale).toInt()), true)
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)
        // createScaledBitmap can return the source itself when no resize is needed, so the bitmap
        // is recycled only once.
        if (bitmap != source) bitmap.recycle()
        source.recycle()
        return JSONObject().put("jpeg", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
    }
}
