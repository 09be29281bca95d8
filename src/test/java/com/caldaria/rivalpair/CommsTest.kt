/*
 * Drives the phone's microphone, camera, messages and notification pages end to end and checks
 * what each one exposes or schedules. Tests tap through the UI and grant permissions as they go.
 * They then inspect hub state, registered content observers, the main looper's queue or posted
 * notifications, so each check depends on the taps before it.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.CallLog
import android.provider.Telephony
import java.io.DataInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rivalpair.stubs.Os

class CommsTest : PhoneTest() {
    @Test fun webcamPageMicrophoneStreamsPcmAndStops() {
        connect()
        // Before RECORD_AUDIO is granted, the Mac's start request is refused with 409.
        assertEquals(409, post("microphone/start").code)
        grant(Manifest.permission.RECORD_AUDIO)
        val main = Os.activities.last().get()
        main.tap("‹  More"); main.tap("Webcam"); main.tap("Start microphone")
        assertTrue(Os.run(5_000) { MicrophoneHub.active && MicrophoneHub.frames > 2 })
        assertTrue(Os.run(3_000) { main.shows("Sharing microphone · ") })
        val client = open("GET", "/v1/microphone/stream")
        assertTrue(head(client).contains("pcm-s16le-48000-mono"))
        // In the pcm-s16le-48000-mono format two bytes make one sample, so 1920 bytes are 960
        // samples, or 20 ms of audio. readFully blocks until all of them arrive.
        val pcm = ByteArray(1920).also { DataInputStream(client.inputStream).readFully(it) }
        assertTrue(pcm.any { it != 0.toByte() })
        main.tap("Stop microphone")
        assertTrue(Os.run(3_000) { !MicrophoneHub.active })
        // Stopping from the page must also end PhoneMicrophoneService, not only clear the hub
        // flag.
        assertFalse(Os.services.containsKey(PhoneMicrophoneService::class.java.name))
        client.close()
    }

    @Test fun webcamPageStartsSwitchesAndStopsTheCamera() {
        val main = main(); main.tap("Camera"); main.tap("Allow camera")
        val request = shadowOf(main).lastRequestedPermission
        grant(Manifest.permission.CAMERA)
        // The test answers the recorded permission request itself by calling
        // onRequestPermissionsResult with a grant.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); Os.pump()
        assertTrue(LinkService.active); assertTrue(Os.run(5_000) { WebcamHub.active && main.shows("Camera is on · back") })
        main.tap("Switch front / rear"); assertTrue(Os.run(5_000) { main.shows("Camera is on · front") })
        main.tap("Stop"); assertTrue(Os.run(5_000) { !WebcamHub.active && main.shows("Camera is off") })
    }

    @Test fun messagesPageOffersOnlySupportedPermissionsAndObservesWhatIsAllowed() {
        val main = main(); main.tap("More"); main.tap("Messages & calls")
        // Without the telephony messaging feature, SMS reading is shown as unsupported. After the
        // feature is turned on, leaving and reopening the page renders it again.
        assertTrue(main.shows("SMS reading · Not supported by this Android build"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        main.tap("‹  More"); main.tap("Messages & calls")
        assertTrue(main.shows("Call alerts · Not supported by this Android build"))
        main.tap("Allow SMS reading")
        val request = shadowOf(main).lastRequestedPermission
        // Only READ_SMS is requested, not the call permissions reported as unsupported.
        assertEquals(listOf(Manifest.permission.READ_SMS), request.requestedPermissions.toList())
        grant(Manifest.permission.READ_SMS)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); Os.pump()
        assertTrue(main.shows("✓ SMS reading allowed · Manage"))
        val resolver = shadowOf(app.contentResolver)
        // Granting SMS reading registers one SMS observer, and call-log observing stays off.
        assertEquals(1, resolver.getContentObservers(Telephony.Sms.CONTENT_URI).size)
        assertEquals(0, resolver.getContentObservers(CallLog.Calls.CONTENT_URI).size)
        // A new SMS schedules a wake for the discovered Macs.
        shadowOf(Looper.getMainLooper()).idle()
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null); Os.pump()
        assertTrue(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > 0)
    }

    @Test fun testNotificationIsPostedAndItsReplyIsShown() {
        val main = main(); main.tap("More"); main.tap("Notifications"); main.tap("Send test notification")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = manager.getNotification(777)
        // The reply action carries the RemoteInput whose "testReply" key TestReplyReceiver reads.
        val action = posted.actions.first()
        val reply = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, reply, Bundle().apply { putCharSequence("testReply", "works") })
        action.actionIntent.send(app, 0, reply); Os.pump()
        // Notification 777 is reposted with the reply text and replaces the original.
        assertEquals("Reply received: works", manager.getNotification(777).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
