/*
 * Posts one test notification with an inline reply action that routes typed text to
 * TestReplyReceiver through a broadcast. It first ensures the channel exists, then wraps the
 * receiver in a PendingIntent and attaches a RemoteInput keyed "testReply".
 */
package com.caldaria.rivalpair

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build

object TestNotifications {
    fun post(c:Context){
        val m=c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        m.createNotificationChannel(NotificationChannel("test","Connection tests",NotificationManager.IMPORTANCE_DEFAULT))
        // FLAG_MUTABLE on API 31+ lets the system add the reply text to the intent, and the fixed
        // request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        val pi=PendingIntent.getBroadcast(c,77,Intent(c,TestReplyReceiver::class.java),PendingIntent.FLAG_UPDATE_CURRENT or if(Build.VERSION.SDK_INT>=31)PendingIntent.FLAG_MUTABLE else 0)
        val input=RemoteInput.Builder("testReply").setLabel("Reply to test").build()
        // The fixed id 777 makes each post replace the previous test notification instead of
        // adding another.
        m.notify(777,Notification.Builder(c,"test").setSmallIcon(R.drawable.ic_rivalpair_status).setContentTitle("RivalPair connection test").setContentText("This notification came from your phone over encrypted Wi-Fi.").setStyle(Notification.BigTextStyle().bigText("This notification came from your phone over encrypted Wi-Fi. Reply stays inside RivalPair; no message is sent to anyone.")).addAction(Notification.Action.Builder(null,"Reply to test",pi).addRemoteInput(input).build()).setAutoCancel(true).build())
    }
}
