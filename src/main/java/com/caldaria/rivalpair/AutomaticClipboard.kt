/*
 * Keeps the phone clipboard's text in step with a paired Mac through a small JSON request handler.
 * A clipboard listener, registered on the main thread by start, feeds read, which stores new text
 * with its SHA-256 digest and bumps a revision counter. The request method handles the state,
 * write and configure operations, and write puts the Mac's text on the clipboard. The value,
 * digest, origin and revision fields are shared between the main thread and request callers and
 * are guarded by synchronized on this object. Callers pass their last seen revision as "after" so
 * that text is sent only when it has changed.
 */
package com.caldaria.rivalpair

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import java.security.MessageDigest
import org.json.JSONObject

object AutomaticClipboard {
    /**
     * Set from outside this object. On API 29 and above, read and write refuse to act unless it is
     * true, and it is volatile because request threads read it.
     */
    @Volatile var foreground = false
    private var manager: ClipboardManager? = null
    private var listener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var value = ""
    private var digest = ""
    private var origin = "phone"
    /**
     * Grows on every change, including clears, so a caller comparing "after" also notices when the
     * text is wiped.
     */
    private var revision = 0L
    private fun prefs(c: Context) = c.getSharedPreferences("companion", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("automaticClipboard", false)
    private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    fun start(context: Context) {
        // Nothing is registered while a migration is running or a recovery error is pending.
        if (MigrationManager.busy || MigrationManager.recoveryError.isNotEmpty()) return
        val c = context.applicationContext
        // The manager and listener are only touched on the main thread. The null check stops
        // repeated start calls from adding a second listener, but each call still reads the
        // clipboard once.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            if (manager == null) {
                manager = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                listener = ClipboardManager.OnPrimaryClipChangedListener { read(c) }
                manager?.addPrimaryClipChangedListener(listener!!)
            }
            read(c)
        }
    }
    fun stop() {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            listener?.let { manager?.removePrimaryClipChangedListener(it) }
            // An empty digest makes request leave out "text" until something new is read or
            // written.
            manager = null; listener = null; synchronized(this) { value = ""; digest = ""; revision++ }
        }
    }
    fun configure(c: Context, enabled: Boolean) {
        prefs(c).edit().putBoolean("automaticClipboard", enabled).apply()
        // Turning the feature off keeps the listener attached, but read then returns early because
        // enabled is false.
        if (enabled) start(c) else synchronized(this) { value = ""; digest = ""; revision++ }
    }
    private fun read(c: Context) {
        // From Android 10 on, the clipboard can only be read while the app is in the foreground.
        if (!enabled(c) || (Build.VERSION.SDK_INT >= 29 && !foreground)) return
        try {
            val clip = manager?.primaryClip ?: return
            if (clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true) return
            val text = clip.getItemAt(0).text?.toString() ?: return
            // Uses the same limits as write: at most 16,384 chars and 65,536 UTF-8 bytes,
            // otherwise the clip is ignored.
            if (text.toByteArray().size > 65_536 || text.length > 16_384) return
            val d = hash(text)
            synchronized(this) {
                // Copying the same text again does not bump revision. Text the Mac just wrote also
                // matches here when the listener fires, so origin stays "mac" and the text is not
                // echoed back as a phone change.
                if (d != digest) {
                    value = text; digest = d; origin = "phone"; revision++
                }
            }
        } catch (_: SecurityException) {}
    }
    /**
     * Returns an HTTP-style status code with a JSON body. Configure and a successful write both
     * fall through to the same state reply that "state" returns.
     */
    fun request(c: Context, op: String, b: JSONObject): Pair<Int, JSONObject> {
        if (op == "configure") configure(c, b.getBoolean("enabled"))
        if (op == "write") {
            if (!enabled(c)) return 409 to JSONObject().put("error", "Automatic clipboard is off on phone")
            if (Build.VERSION.SDK_INT >= 29 && !foreground) return 409 to JSONObject().put("error", "Open RivalPair on phone: Android limits background clipboard access")
            val text = b.getString("text")
            if (text.length > 16_384 || text.toByteArray().size > 65_536) return 413 to JSONObject().put("error", "Clipboard text is too large")
            val latch = java.util.concurrent.CountDownLatch(1)
            var error = ""
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    synchronized(this) {
                        // The digest is set before setPrimaryClip so the listener's read sees a
                        // matching digest.
                        digest = hash(text); value = text; origin = "mac"; revision++
                    }
                    val mgr = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    mgr.setPrimaryClip(ClipData.newPlainText("From paired Mac", text))
                } catch (e: Exception) {
                    error = e.message ?: "Clipboard denied"
                } finally {
                    latch.countDown()
                }
            }
            // Waits at most 3 seconds for the main thread. If the wait times out, the posted block
            // can still run after the 409 reply.
            if (!latch.await(3, java.util.concurrent.TimeUnit.SECONDS) || error.isNotEmpty()) return 409 to JSONObject().put("error", error.ifEmpty { "Clipboard timed out" })
        } else if (op !in listOf("state", "write", "configure")) return 404 to JSONObject().put("error", "Unknown clipboard operation")
        synchronized(this) {
            val out = JSONObject().put("enabled", enabled(c)).put("revision", revision).put("origin", origin)
                .put("backgroundSupported", Build.VERSION.SDK_INT < 29)
                .put("readable", Build.VERSION.SDK_INT < 29 || foreground)
            // Text is included only when the feature is on, something is stored, and "after"
            // differs from revision. For example, after=5 with revision 5 gives no text. The
            // default of -1 never matches, because revision starts at 0 and only increases.
            if (enabled(c) && digest.isNotEmpty() && b.optLong("after", -1) != revision) out.put("text", value)
            return 200 to out
        }
    }
}
