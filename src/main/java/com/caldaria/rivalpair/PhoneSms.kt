/*
 * Sends SMS for remote requests and keeps a JSON receipt per request ID in private shared
 * preferences. The request method validates and splits the message, then previews it, returns a
 * stored receipt, or records a receipt and submits every part with its own sent PendingIntent;
 * result applies each part's carrier outcome to that receipt. Both methods lock the same object,
 * so receipt updates do not interleave.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.telephony.SmsManager
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Outgoing SMS: the phone segments the body itself and routes each part through a sent PendingIntent,
// so every carrier submission is recorded in a per-request receipt the Mac can poll.
object PhoneSms {
    private fun prefs(c: Context) = c.getSharedPreferences("sms-send-receipts", Context.MODE_PRIVATE)

    private fun validNumber(s: String) {
        require(s.length in 1..64 && s.matches(Regex("[+0-9 ()-]+")) && s.any(Char::isDigit)) { "Use a phone number" }
    }

    @Synchronized
    fun request(c: Context, op: String, b: JSONObject): JSONObject {
        val p = prefs(c)
        if (op == "status") {
            val requestId = b.getString("requestId")
            // Only a canonical lowercase UUID survives this round trip, so an uppercase copy of a
            // valid ID is rejected.
            require(UUID.fromString(requestId).toString() == requestId)
            return p.getString(requestId, null)?.let(::JSONObject) ?: error("No send receipt for this request")
        }
        val recipient = b.getString("recipient").also(::validNumber)
        val body = b.getString("body")
        require(body.isNotBlank() && body.length <= 3000) { "Use 1–3000 characters" }
        val manager = SmsManager.getDefault()
        val parts = manager.divideMessage(body)
        require(parts.size in 1..10) { "Message exceeds 10 SMS parts" }
        // Preview needs no request ID and saves nothing; it reports the SEND_SMS grant instead of
        // failing.
        if (op == "preview") return JSONObject().put("parts", parts.size).put("canSend", PhoneCommunications.allowed(c, Manifest.permission.SEND_SMS))
        require(op == "send")
        require(PhoneCommunications.allowed(c, Manifest.permission.SEND_SMS)) { "Allow SMS sending on the phone first" }
        val requestId = b.getString("requestId")
        require(UUID.fromString(requestId).toString() == requestId)
        // Hex SHA-256 of recipient plus body binds an ID to one message, so a retry with the same
        // ID returns the stored receipt without resending.
        val requestHash = MessageDigest.getInstance("SHA-256")
            .digest("$recipient$body".toByteArray()).joinToString("") { "%02x".format(it) }
        p.getString(requestId, null)?.let { existing ->
            val receipt = JSONObject(existing)
            require(receipt.getString("requestHash") == requestHash) { "Request ID belongs to a different message" }
            return receipt
        }
        val receipt = JSONObject().put("requestHash", requestHash).put("phase", "prepared").put("parts", parts.size)
            .put("created", System.currentTimeMillis()).put("results", JSONArray().apply { repeat(parts.size) { put("pending") } })
        // Committed before sending, so a send that dies midway still leaves a prepared receipt to
        // poll.
        require(p.edit().putString(requestId, receipt.toString()).commit()) { "Could not save send receipt" }
        try {
            val sentIntents = ArrayList<PendingIntent>(parts.size)
            // A distinct data URI per part keeps each PendingIntent separate despite the shared
            // request code 0, since intents differing only in extras would match one
            // PendingIntent.
            repeat(parts.size) { index ->
                sentIntents.add(
                    PendingIntent.getBroadcast(
                        c, 0,
                        Intent(c, SmsSentReceiver::class.java)
                            .setData(Uri.parse("companion-sms://sent/$requestId/$index"))
                            .putExtra("requestId", requestId).putExtra("part", index),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            manager.sendMultipartTextMessage(recipient, null, parts, sentIntents, null)
            // Re-reads storage and only promotes prepared, so a later phase already recorded is
            // kept.
            val submitted = JSONObject(p.getString(requestId, receipt.toString())!!)
            if (submitted.getString("phase") == "prepared") submitted.put("phase", "submitted")
            require(p.edit().putString(requestId, submitted.toString()).commit())
            return submitted
        } catch (e: Exception) {
            val uncertain = JSONObject(p.getString(requestId, receipt.toString())!!).put("phase", "uncertain")
            p.edit().putString(requestId, uncertain.toString()).commit()
            return uncertain
        }
    }

    @Synchronized
    fun result(c: Context, id: String, part: Int, success: Boolean) {
        val p = prefs(c); val receipt = JSONObject(p.getString(id, null) ?: return)
        val results = receipt.getJSONArray("results")
        // Callbacks for unknown IDs or out-of-range parts are ignored.
        if (part !in 0 until results.length()) return
        results.put(part, if (success) "sent" else "failed")
        val copy = (0 until results.length()).map(results::getString)
        // Any pending part keeps submitted; otherwise any failure gives failed_or_partial. For
        // three parts, sent/failed/pending stays submitted, and a final sent makes it
        // failed_or_partial.
        receipt.put("phase", when {
            copy.any { it == "pending" } -> "submitted"
            copy.any { it == "failed" } -> "failed_or_partial"
            else -> "sent_to_carrier"
        })
        p.edit().putString(id, receipt.toString()).commit()
    }
}
