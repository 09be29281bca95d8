/*
 * Turns a reply broadcast from the test notification into visible feedback: it takes the
 * "testReply" text from the RemoteInput results and reposts notification 777 on the "test" channel
 * with that text.
 */
package com.caldaria.rivalpair

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Shows the reply typed into the test notification in place of notification 777. */
class TestReplyReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // Broadcasts without that result end here and leave the notification as it is.
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("testReply") ?: return
        val m = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        m.notify(777, Notification.Builder(c, "test").setSmallIcon(R.drawable.ic_rivalpair_status).setContentTitle("RivalPair connection test")
            .setContentText("Reply received: $reply").build())
    }
}
