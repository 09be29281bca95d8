/*
 * A notification listener that exposes active notifications as JSON and lets callers dismiss them
 * or reply to them. While connected, the instance is published in the companion's current, so the
 * static snapshot can reach it. items lists up to the 100 newest notifications, skipping excluded
 * apps, group summaries and this app's notification with id 100. dismiss and reply first pass
 * actionable, which requires notifications not paused, the listener enabled, the key still active
 * and its app not excluded.
 */
package com.caldaria.rivalpair

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import org.json.JSONArray
import org.json.JSONObject

class NotificationBridge : NotificationListenerService() {
    override fun onListenerConnected() { current = this }
    override fun onListenerDisconnected() { current = null }
    override fun onDestroy() {
        // The identity check keeps a late destroy of an older instance from clearing a newer one
        // that has already connected.
        if (current === this) current = null
        super.onDestroy()
    }

    private fun items(context: Context): JSONArray {
        val hidden = LinkIdentity.prefs(context).getStringSet("excludedApps", emptySet())!!
        val array = JSONArray()
        // If reading active notifications throws, the result is an empty list.
        val active = try { activeNotifications ?: emptyArray() } catch (_: Exception) { emptyArray() }
        // The cap applies before filtering, so fewer than 100 items can come out.
        active.sortedByDescending { it.postTime }.take(100).forEach { status ->
            if (status.packageName in hidden) return@forEach
            if (status.id == 100 && status.packageName == packageName) return@forEach
            val note = status.notification
            // Group summaries are left out.
            if (note.flags and Notification.FLAG_GROUP_SUMMARY != 0) return@forEach
            val app = try {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(status.packageName, 0)).toString()
            } catch (_: Exception) { status.packageName }
            array.put(JSONObject()
                .put("key", status.key)
                .put("package", status.packageName)
                .put("app", app)
                .put("title", note.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.take(500).orEmpty())
                .put("text", (note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: note.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.take(5_000).orEmpty())
                .put("time", status.postTime)
                .put("dismissible", status.isClearable)
                .put("canReply", note.actions?.any { action -> action.remoteInputs?.any { it.allowFreeFormInput } == true } == true)
            )
        }
        return array
    }

    private fun actionable(key: String): Boolean {
        val preferences = LinkIdentity.prefs(this)
        if (preferences.getBoolean("notificationsPaused", false) || !enabled(this)) return false
        val status = try { activeNotifications.firstOrNull { it.key == key } } catch (_: Exception) { null } ?: return false
        val hidden = preferences.getStringSet("excludedApps", emptySet())!!
        return status.packageName !in hidden
    }
    fun dismiss(key: String) = actionable(key) && try { cancelNotification(key); true } catch (_: Exception) { false }
    fun reply(key: String, text: String): Boolean {
        if (!actionable(key) || text.isBlank() || text.length > 10_000) return false
        // The notification is looked up again because actionable returns only a flag.
        val status = try { activeNotifications.firstOrNull { it.key == key } } catch (_: Exception) { return false } ?: return false
        val action = status.notification.actions?.firstOrNull { action -> action.remoteInputs?.any { it.allowFreeFormInput } == true } ?: return false
        val inputs = action.remoteInputs
        val results = Bundle()
        // The same text is filled into every free-form input, while all of the action's inputs are
        // passed to addResultsToIntent.
        inputs.filter { it.allowFreeFormInput }.forEach { input -> results.putCharSequence(input.resultKey, text) }
        val intent = Intent()
        RemoteInput.addResultsToIntent(inputs, intent, results)
        // A cancelled pending intent reports false instead of throwing.
        return try { action.actionIntent.send(this, 0, intent); true } catch (_: PendingIntent.CanceledException) { false }
    }

    companion object {
        @Volatile var current: NotificationBridge? = null
        fun enabled(context: Context): Boolean {
            val ownComponent = ComponentName(context, NotificationBridge::class.java).flattenToString()
            // The setting holds colon-separated flattened component names, and only an exact match
            // counts.
            val enabledComponents = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
            return enabledComponents.split(':').any { it == ownComponent }
        }
        fun snapshot(context: Context): JSONArray {
            if (LinkIdentity.prefs(context).getBoolean("notificationsPaused", false)) return JSONArray()
            // When no listener is connected, the result is an empty array.
            return current?.items(context) ?: JSONArray()
        }
    }
}
