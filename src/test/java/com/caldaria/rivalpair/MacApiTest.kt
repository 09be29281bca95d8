/*
 * Exercises the Mac-facing API one feature at a time: clipboard, remote input, camera, gallery,
 * SMS, MMS, notifications, folder sync and ring. Where a permission, feature or phone-side switch
 * is needed, a test first sees the request refused with 409. It then grants the permission and
 * checks the answer against what it placed in the phone's stores, services or notification
 * manager.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTelephony
import rivalpair.stubs.Devices
import rivalpair.stubs.Os
import rivalpair.stubs.PhoneStores

class MacApiTest : PhoneTest() {

    @Test fun clipboardWritesReadsAndSendsToTheClipboardPage() {
        connect()
        // Sharing is switched on first, and the write then lands on the system clipboard.
        assertEquals(200, post("clipboard/configure", JSONObject().put("enabled", true)).code)
        assertEquals(200, post("clipboard/write", JSONObject().put("text", "from mac")).code)
        assertEquals("from mac", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        val state = post("clipboard/state").json
        // State reports the last text together with which side set it.
        assertEquals("from mac", state.getString("text")); assertEquals("mac", state.getString("origin"))
        assertEquals(200, post("clipboard/send", JSONObject().put("text", "meeting notes")).code)
        val main = Os.activities.last().get(); main.tap("Home"); main.tap("Shared clipboard  ›")
        // Text sent from the Mac shows on the Shared clipboard page.
        assertTrue(main.shows("meeting notes"))
    }

    @Test fun remoteStartsPollsWhatThePhonePushedAndStops() {
        val main = connect().let { Os.activities.last().get() }
        // Remote stays refused until it is enabled on the phone.
        assertEquals(409, post("remote/start").code)
        main.tap("‹  More"); main.tap("Remote"); main.tap("Enable remote")
        // The session returned here is passed with each poll below.
        val session = post("remote/start").json.getString("session")
        main.tap("Left click")
        // The tap on Left click arrives as a click event for the Mac to collect.
        val events = post("remote/poll", JSONObject().put("session", session)).json.getJSONArray("events")
        assertEquals("click", events.getJSONObject(0).getString("type"))
        assertTrue(post("remote/stop").json.getBoolean("ok"))
        // After stop, the old session is no longer accepted.
        assertEquals(409, post("remote/poll", JSONObject().put("session", session)).code)
    }

    @Test fun cameraStartsSwitchesServesAFrameAndStops() {
        connect()
        // Without the CAMERA permission, start is refused.
        assertEquals(409, post("camera/start").code)
        grant(Manifest.permission.CAMERA)
        assertEquals(200, post("camera/start", JSONObject().put("facing", "back")).code)
        assertTrue(Os.run(5_000) { WebcamHub.active })
        // The running service instance is needed so frames can be pushed into it by hand.
        val service = Os.services[PhoneCameraService::class.java.name]!!.get()
        // Dark on the left half, light on the right, with neutral colour.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) (if (it % 640 < 320) 16 else 235).toByte() else 128.toByte() }
        assertTrue(Os.run(5_000) { Devices.show(service, frame); WebcamHub.frames > 0 })
        val status = post("camera/status").json
        assertTrue(status.getBoolean("ready")); assertEquals("back", status.getString("facing"))
        val jpeg = mac("GET", "/v1/camera/frame")
        // The served JPEG is byte for byte the one the hub holds.
        assertEquals(200, jpeg.code); assertTrue(jpeg.head.contains("image/jpeg")); assertArrayEquals(WebcamHub.jpeg, jpeg.bytes)
        val picture = ImageIO.read(ByteArrayInputStream(jpeg.bytes))
        assertEquals(640, picture.width); assertEquals(480, picture.height)
        // The low byte of an ARGB pixel is blue: it must be below 48 on the dark half at x 100 and
        // above 208 on the light half at x 540.
        assertTrue((picture.getRGB(100, 240) and 255) < 48); assertTrue((picture.getRGB(540, 240) and 255) > 208)
        assertEquals(200, post("camera/switch", JSONObject().put("facing", "front")).code)
        assertTrue(Os.run(5_000) { WebcamHub.facing == "front" && WebcamHub.active })
        assertEquals(200, post("camera/stop").code)
        assertTrue(Os.run(5_000) { !WebcamHub.active })
        assertEquals(409, mac("GET", "/v1/camera/frame").code)
    }

    /**
     * Native graphics mode is needed so Bitmap compress and decode produce real JPEG data.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun galleryListsDescribesReadsAndThumbnailsMedia() {
        val media = PhoneStores.media()
        // 300,000 bytes of a repeating pattern, read back only as raw bytes, so they need not form
        // a valid image.
        val photo = File(app.cacheDir, "beach.jpg").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        val id = media.add(photo, true, "image/jpeg")
        // A real 1024×768 JPEG, needed for the thumbnail check.
        val picture = File(app.cacheDir, "view.jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(1024, 768, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val pictureId = media.add(picture, true, "image/jpeg")
        connect()
        // Listing is refused before the media permissions are granted.
        assertEquals(409, post("gallery/list").code)
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val items = post("gallery/list").json.getJSONArray("items")
        // beach.jpg, added first, is expected at index 1 of the listing.
        assertEquals("beach.jpg", items.getJSONObject(1).getString("name")); assertEquals("image", items.getJSONObject(1).getString("kind"))
        val info = post("gallery/info", JSONObject().put("id", "$id").put("kind", "image")).json
        // The reported hash must equal the hash of the whole file.
        assertEquals(sha(photo.readBytes()), info.getString("sha256"))
        val first = post("gallery/read", JSONObject().put("id", "$id").put("kind", "image").put("offset", 0)).json
        // The offset returned by the first read is where the second read starts.
        val second = post("gallery/read", JSONObject().put("id", "$id").put("kind", "image").put("offset", first.getLong("offset"))).json
        assertArrayEquals(photo.readBytes(), Base64.decode(first.getString("data"), 0) + Base64.decode(second.getString("data"), 0))
        // Two reads cover the file: their decoded data joins to all 300,000 bytes, and the final
        // offset equals the size.
        assertEquals(300_000L, second.getLong("offset"))
        val thumbnail = Base64.decode(post("gallery/thumbnail", JSONObject().put("id", "$pictureId").put("kind", "image")).json.getString("jpeg"), 0)
        val decoded = android.graphics.BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
        // 1024×768 comes back as 256×192, a quarter on each side with the 4:3 shape kept.
        assertEquals(256, decoded.width); assertEquals(192, decoded.height)
    }

    @Test fun smsPreviewsSendsAndReportsCarrierResults() {
        // SMS needs the telephony messaging feature, which is turned on here.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        connect()
        // requestId is a fresh UUID, because status lookups refuse ids that are not UUIDs.
        val message = JSONObject().put("recipient", "+1 (555) 010-2000").put("body", "x".repeat(200)).put("requestId", java.util.UUID.randomUUID().toString())
        // Without SEND_SMS, the preview says sending is not possible and send itself is refused.
        assertFalse(post("sms/preview", message).json.getBoolean("canSend"))
        assertEquals(409, post("sms/send", message).code)
        grant(Manifest.permission.SEND_SMS)
        // A 200-character body is counted as two parts.
        assertEquals(2, post("sms/preview", message).json.getInt("parts"))
        assertEquals("submitted", post("sms/send", message).json.getString("phase"))
        // There is one sent intent per part, in part order.
        val sent = shadowOf(android.telephony.SmsManager.getDefault()).lastSentMultipartTextMessageParams.sentIntents
        // The carrier's answers, as the radio reports them: the first part sent, the second failed.
        for ((part, code) in listOf(0 to Activity.RESULT_OK, 1 to android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE)) {
            val intent = shadowOf(sent[part]).savedIntent
            // Delivered as an ordered broadcast, so SmsSentReceiver reads the given code as its
            // resultCode.
            app.sendOrderedBroadcast(intent, null, null, null, code, null, null); Os.pump()
        }
        // One failed part out of two gives the failed_or_partial phase.
        assertEquals("failed_or_partial", post("sms/status", JSONObject().put("requestId", message.getString("requestId"))).json.getString("phase"))
    }

    @Test fun mmsListsReadsPartsAndDraftsAnAttachment() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        val store = PhoneStores.mms()
        val picture = File(app.cacheDir, "part.jpg").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        // The pdu, addr and part rows are linked by message id 7, and the part's _data points at
        // the file on disk.
        store.add("pdu", android.content.ContentValues().apply { put("_id", 7); put("date", 1_700_000_000); put("msg_box", 1); put("sub", "Hi") })
        store.add("addr", android.content.ContentValues().apply { put("msg_id", 7); put("address", "+15550100"); put("type", 137) })
        store.add("part", android.content.ContentValues().apply { put("_id", 70); put("mid", 7); put("ct", "image/jpeg"); put("name", "part.jpg"); put("_data", picture.path) })
        connect()
        assertEquals(409, post("mms/list").code)
        grant(Manifest.permission.READ_SMS)
        val item = post("mms/list").json.getJSONArray("items").getJSONObject(0)
        // The stored date 1,700,000,000 comes back multiplied by 1000.
        assertEquals("+15550100", item.getString("address")); assertEquals(1_700_000_000_000, item.getLong("date"))
        assertEquals("70", item.getJSONArray("parts").getJSONObject(0).getString("id"))
        val read = post("mms/part-read", JSONObject().put("messageId", "7").put("partId", "70").put("offset", 10)).json
        // Reading from offset 10 returns bytes 10 to 999, which is 990 bytes.
        assertArrayEquals(picture.readBytes().copyOfRange(10, 1000), Base64.decode(read.getString("data"), 0))
        // With another app as the default SMS app, the draft goes out as an external intent
        // carrying the inbox file's URI.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages")
        File(FileTransfers.received(app), "photo.jpg").writeBytes(ByteArray(10))
        assertEquals(200, post("mms/draft-attachment", JSONObject().put("recipient", "+15550100").put("attachment", "photo.jpg")).code)
        val draft = Os.external.last()
        assertEquals("content://com.caldaria.rivalpair.received/photo.jpg", draft.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        // A path that leaves the inbox is refused.
        assertEquals(409, post("mms/draft-attachment", JSONObject().put("recipient", "+15550100").put("attachment", "../photo.jpg")).code)
    }

    @Test fun notificationsListDismissReplyAndConfigureHidesAnApp() {
        val bridge = Robolectric.buildService(NotificationBridge::class.java).create().get()
        // The bridge is entered in enabled_notification_listeners and then told it is connected.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", android.content.ComponentName(app, NotificationBridge::class.java).flattenToString())
        bridge.onListenerConnected()
        TestNotifications.post(app)
        val test = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(777)
        // Two active notifications are added: the app's own test notification 777 and a chat
        // message from another package.
        shadowOf(bridge).addActiveNotification(app.packageName, 777, test)
        shadowOf(bridge).addActiveNotification("com.example.chat", 5, Notification.Builder(app, "x").setContentTitle("Lunch?").setSmallIcon(R.drawable.ic_companion).build())
        connect()
        val listed = post("notifications/list").json.getJSONArray("notifications")
        assertEquals(2, listed.length())
        val testKey = (0 until 2).map(listed::getJSONObject).first { it.getString("package") == app.packageName }.getString("key")
        // Replying from the Mac fires the RemoteInput action, so TestReplyReceiver reposts 777
        // with the reply.
        assertEquals(200, post("notifications/reply", JSONObject().put("key", testKey).put("text", "on my way")).code)
        Os.pump()
        val replied = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(777)
        assertEquals("Reply received: on my way", replied.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(200, post("notifications/configure", JSONObject().put("excludedApps", JSONArray().put("com.example.chat"))).code)
        // Excluding the chat app hides it from the list.
        assertEquals(1, post("notifications/list").json.getJSONArray("notifications").length())
        val chatKey = (0 until 2).map(listed::getJSONObject).first { it.getString("package") == "com.example.chat" }.getString("key")
        // The key from the earlier listing is refused for the excluded app, while the app's own
        // notification can still be dismissed.
        assertEquals(409, post("notifications/dismiss", JSONObject().put("key", chatKey)).code)
        assertEquals(200, post("notifications/dismiss", JSONObject().put("key", testKey)).code)
        // Clears the shared bridge reference so later tests start without one.
        NotificationBridge.current = null
    }

    @Test fun syncCreatesUploadsListsReadsAndArchivesAnAppFolder() {
        connect()
        val root = post("sync/create", JSONObject().put("name", "Trips")).json.getString("id")
        assertEquals(200, post("sync/mkdir", JSONObject().put("rootId", root).put("path", "2026")).code)
        val data = "packing list".toByteArray()
        // expected "missing" means the upload must create the file.
        val start = post("sync/put/start", JSONObject().put("rootId", root).put("path", "2026/list.txt").put("expected", "missing").put("sha256", sha(data)).put("size", data.size)).json
        val transfer = start.getString("transferId")
        assertEquals(200, post("sync/put/chunk", JSONObject().put("transferId", transfer).put("offset", 0).put("data", Base64.encodeToString(data, Base64.NO_WRAP))).code)
        assertEquals(200, post("sync/put/commit", JSONObject().put("transferId", transfer)).code)
        val entries = post("sync/manifest", JSONObject().put("rootId", root)).json.getJSONArray("entries")
        // Index 0 is the folder itself, and the file's manifest entry carries its hash.
        assertEquals("2026/list.txt", entries.getJSONObject(1).getString("path")); assertEquals(sha(data), entries.getJSONObject(1).getString("sha256"))
        assertEquals("packing list", String(Base64.decode(post("sync/read", JSONObject().put("rootId", root).put("path", "2026/list.txt").put("offset", 0)).json.getString("data"), 0)))
        // With the matching hash, archive removes the file from the local folder.
        assertEquals(200, post("sync/archive", JSONObject().put("rootId", root).put("path", "2026/list.txt").put("expected", sha(data))).code)
        assertFalse(FolderSync.localPath(app, root, "2026/list.txt").exists())
    }

    @Test fun ringOpensTheAppRinging() {
        connect()
        assertEquals(200, post("ring").code)
        // Robolectric has no ringtone to play; the app is brought up with the ring request.
        assertTrue(Os.activities.last().get().intent.getBooleanExtra("ring", false))
    }
}
