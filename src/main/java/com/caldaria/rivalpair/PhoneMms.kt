/*
 * Handles MMS requests from a JSON body and returns an HTTP-style status code with a JSON reply.
 * request dispatches on op: "open-app" and "draft-attachment" hand work to the default messaging
 * app without the READ_SMS check, while the other ops need that permission and read the MMS
 * content provider. Attachment reads go through uri, which uses parts to confirm that the part
 * belongs to the message before opening it. Any exception becomes a 409 carrying its message.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PhoneMms {
    /**
     * Lists a message's parts in ascending part-id order as JSON with id, mime, name and text. The
     * name falls back to the content location, then to "attachment-<id>".
     */
    private fun parts(c: Context, id: Long): JSONArray {
        val out = JSONArray()
        c.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf("_id", Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.NAME, Telephony.Mms.Part.CONTENT_LOCATION, Telephony.Mms.Part.TEXT),
            "${Telephony.Mms.Part.MSG_ID}=?",
            arrayOf(id.toString()),
            "${Telephony.Mms.Part._ID} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // When a message has more than 100 parts, the whole request fails with 409 instead
                // of returning a truncated list.
                require(out.length() < 100)
                val mime = cursor.getString(1) ?: "application/octet-stream"
                val name = cursor.getString(2) ?: cursor.getString(3) ?: "attachment-${cursor.getLong(0)}"
                val text = cursor.getString(4) ?: ""
                out.put(
                    JSONObject()
                        .put("id", cursor.getLong(0).toString())
                        .put("mime", mime)
                        .put("name", name)
                        .put("text", text)
                )
            }
        }
        return out
    }

    /**
     * toLong throws on non-numeric ids, and request turns that into a 409. Checking against parts
     * rejects a real part id that is paired with the wrong message.
     */
    private fun uri(c: Context, message: String, part: String): Uri {
        val messageId = message.toLong()
        val partId = part.toLong()
        require(messageId > 0 && partId > 0)
        val present = parts(c, messageId)
        // The comparison uses the original strings because parts stores ids as decimal strings, so
        // partId "07" parses to 7 but still fails against the stored "7".
        require((0 until present.length()).any { present.getJSONObject(it).getString("id") == part }) {
            "Attachment is not in this MMS"
        }
        return Uri.parse("content://mms/part/$partId")
    }

    /**
     * Only launches the default SMS app. It fails if there is no default app or the app has no
     * launch intent.
     */
    private fun handoff(c: Context): Pair<Int, JSONObject> {
        val pkg = Telephony.Sms.getDefaultSmsPackage(c) ?: error("No phone messaging app")
        val launch = c.packageManager.getLaunchIntentForPackage(pkg) ?: error("Messaging app unavailable")
        c.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return 200 to JSONObject().put("ok", true)
    }

    private fun draftAttachment(c: Context, b: JSONObject): Pair<Int, JSONObject> {
        val recipient = b.getString("recipient")
        // Allows digits, spaces, plus, parentheses and hyphens, from 1 to 64 characters with at
        // least one digit, so "(+) -" is rejected.
        require(Regex("[+0-9 ()-]+").matches(recipient) && recipient.length in 1..64 && recipient.any { it.isDigit() })
        val body = b.optString("body")
        require(body.length <= 3000)
        val root = FileTransfers.received(c)
        val name = b.getString("attachment")
        // Only plain relative paths below the received-files folder are accepted
        require(name.isNotBlank() && name.split('/').none { it == ".." || it == "." || it.isBlank() })
        // The canonical path resolves any ".." or links. The prefix check includes the separator
        // so that neither the root itself nor a sibling folder such as "received2" passes.
        val file = File(root, name).canonicalFile
        require(file.path.startsWith(root.path + File.separator) && file.isFile && file.length() <= 32L * 1024 * 1024)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
            ?: error("Unsupported attachment type")
        require(listOf("image/", "video/", "audio/").any { mime.startsWith(it) })
        // The URI carries the unmodified relative name under the received-files authority. The
        // read-grant flag together with the ClipData below lets the messaging app open it.
        val uri = Uri.Builder().scheme("content").authority("com.caldaria.rivalpair.received").path("/$name").build()
        val pkg = Telephony.Sms.getDefaultSmsPackage(c) ?: error("No phone messaging app")
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .setPackage(pkg)
            .putExtra("address", recipient)
            .putExtra("sms_body", body)
            .putExtra(Intent.EXTRA_TEXT, body)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newUri(c.contentResolver, "Message attachment", uri)
        c.startActivity(intent)
        // Success only means the draft was opened. The user still sends it on the phone.
        return 200 to JSONObject().put("ok", true).put("transport", "Phone messaging app chooses MMS/RCS; review and send on phone")
    }

    fun request(c: Context, op: String, b: JSONObject): Pair<Int, JSONObject> = try {
        // These two ops are dispatched before the READ_SMS check, so they work without
        // message-reading permission.
        if (op == "open-app") handoff(c)
        else if (op == "draft-attachment") draftAttachment(c, b)
        else if (!PhoneCommunications.allowed(c, Manifest.permission.READ_SMS)) throw IllegalArgumentException("Allow message reading on phone")
        else when (op) {
            "part-info" -> {
                val uri = uri(c, b.getString("messageId"), b.getString("partId"))
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                // Streams the whole part through SHA-256 in 128 KiB chunks and aborts once the
                // total passes 32 MiB.
                c.contentResolver.openInputStream(uri)!!.use { input ->
                    val chunk = ByteArray(128 * 1024)
                    while (true) {
                        val n = input.read(chunk)
                        if (n < 0) break
                        total += n
                        require(total <= 32L * 1024 * 1024) { "Attachment exceeds 32 MiB" }
                        digest.update(chunk, 0, n)
                    }
                }
                // Each byte becomes two lowercase hex digits, giving a 64-character digest.
                200 to JSONObject().put("size", total).put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
            }
            "part-read" -> {
                val uri = uri(c, b.getString("messageId"), b.getString("partId"))
                val offset = b.getLong("offset")
                require(offset in 0..32L * 1024 * 1024)
                val data = ByteArray(256 * 1024)
                var n = 0
                c.contentResolver.openInputStream(uri)!!.use { input ->
                    var left = offset
                    // skip can return 0 before the end of the stream. A single read then tells a
                    // real end, which fails the request, from one byte of progress.
                    while (left > 0) {
                        val skipped = input.skip(left)
                        if (skipped > 0) left -= skipped
                        else if (input.read() < 0) require(false) else left--
                    }
                    // Loops because read may return fewer bytes than requested. For example,
                    // offset 262144 on a 300000-byte part returns 37856 bytes and offset 300000. A
                    // later call returns empty data.
                    while (n < data.size) {
                        val read = input.read(data, n, data.size - n)
                        if (read < 0) break
                        n += read
                    }
                }
                200 to JSONObject().put("data", Base64.encodeToString(data.copyOf(n), Base64.NO_WRAP)).put("offset", offset + n)
            }
            "list" -> {
                val out = JSONArray()
                // Selects ids below "before", newest first. The Long.MAX_VALUE default starts from
                // the newest message.
                c.contentResolver.query(Uri.parse("content://mms"), arrayOf("_id", "date", "msg_box", "sub"), "${Telephony.Mms._ID}<?", arrayOf(b.optLong("before", Long.MAX_VALUE).toString()), "${Telephony.Mms._ID} DESC")?.use { cur ->
                    while (cur.moveToNext() && out.length() < 30) {
                        val id = cur.getLong(0)
                        var address = "Unknown"
                        // Skips null and placeholder addresses and keeps the last usable one,
                        // stopping early at the first row whose type is 137.
                        c.contentResolver.query(Uri.parse("content://mms/$id/addr"), arrayOf("address", "type"), null, null, null)?.use { a ->
                            while (a.moveToNext()) {
                                val value = a.getString(0) ?: continue
                                if (value == "insert-address-token") continue
                                address = value
                                if (a.getInt(1) == 137) break
                            }
                        }
                        // The date column is multiplied by 1000 to turn seconds into milliseconds.
                        out.put(JSONObject().put("id", id.toString()).put("date", cur.getLong(1) * 1000).put("outgoing", cur.getInt(2) == Telephony.Mms.MESSAGE_BOX_SENT).put("subject", cur.getString(3) ?: "").put("address", address).put("parts", parts(c, id)))
                    }
                }
                // "next" is the 30th id, to be passed back as "before". When exactly 30 messages
                // remain, the following page comes back empty with a null "next".
                200 to JSONObject().put("items", out).put("next", if (out.length() == 30) out.getJSONObject(29).getString("id") else JSONObject.NULL)
            }
            else -> 404 to JSONObject().put("error", "Unknown MMS operation")
        }
    } catch (e: Exception) {
        // Covers validation failures, missing providers and permission errors alike, and falls
        // back to a generic message when the exception has none.
        409 to JSONObject().put("error", e.message ?: "MMS unavailable")
    }
}
