package com.caldaria.rivalpair

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Records the carrier result of each sent SMS part in PhoneSms's receipt. */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val requestId = intent.getStringExtra("requestId") ?: return
        PhoneSms.result(c, requestId, intent.getIntExtra("part", -1), resultCode == Activity.RESULT_OK)
    }
}
