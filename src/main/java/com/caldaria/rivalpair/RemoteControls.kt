/*
 * Relays input events from the phone to a polling Mac through a bounded in-memory queue tied to
 * one session ID. Events are accepted only while the feature is enabled, a session exists and the
 * last start or poll was under 4 seconds ago; each poll drains the queue and refreshes that timer.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RemoteControls {
    @Volatile var enabled = false
    private var session = ""
    private var touched = 0L
    private var sequence = 0L
    private val events = ArrayDeque<JSONObject>()
    /**
     * Unlike the "stop" operation, this also disables the feature, so a new session needs it
     * enabled again.
     */
    @Synchronized fun stop() { enabled = false; session = ""; events.clear() }
    @Synchronized fun push(type: String, values: JSONObject = JSONObject()): Boolean {
        if (!enabled || session.isEmpty() || SystemClock.elapsedRealtime() - touched > 4_000) return false
        // A full queue means the Mac stopped polling; drop the session.
        if (events.size >= 128) { stop(); return false }
        // Writes type and sequence into the caller's object; the sequence is never reset, so
        // numbers keep rising across sessions.
        events.addLast(values.put("type", type).put("sequence", ++sequence))
        return true
    }

    @Synchronized
    fun request(c: Context, op: String, b: JSONObject): Pair<Int, JSONObject> = when (op) {
        "status" -> 200 to JSONObject().put("enabled", enabled).put("connected", session.isNotEmpty() && SystemClock.elapsedRealtime() - touched < 4_000)
        "start" -> {
            if (!enabled) 409 to JSONObject().put("error", "Enable Mac remote in RivalPair on the phone first")
            else {
                session = UUID.randomUUID().toString(); events.clear(); touched = SystemClock.elapsedRealtime()
                200 to JSONObject().put("session", session)
            }
        }
        "poll" -> {
            // Any mismatched or stale poll ends the current session, not just the failing request.
            if (b.optString("session") != session || session.isEmpty() || !enabled || SystemClock.elapsedRealtime() - touched > 4_000) {
                session = ""; events.clear(); 409 to JSONObject().put("error", "Remote session expired; reconnect")
            } else {
                touched = SystemClock.elapsedRealtime()
                val out = JSONArray()
                while (events.isNotEmpty()) out.put(events.removeFirst())
                200 to JSONObject().put("events", out)
            }
        }
        "stop" -> { session = ""; events.clear(); 200 to JSONObject().put("ok", true) }
        else -> 404 to JSONObject().put("error", "Unknown remote operation")
    }
}
