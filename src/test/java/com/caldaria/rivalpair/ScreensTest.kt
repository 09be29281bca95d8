/*
 * Walks the main screen's tabs and More pages, the clipboard page, the remote buttons and the
 * photo permission state, all by tapping visible labels. Every check matches on-screen text, so
 * changing a label or heading changes what these tests find.
 */
package com.caldaria.rivalpair

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rivalpair.stubs.Os

class ScreensTest : PhoneTest() {
    @Test fun startsOnHomeAndEveryTabAndMorePageOpensAndBackReturnsToTheGrid() {
        val main = main()
        // Launching must leave no recovery error from the migration manager.
        assertEquals("", MigrationManager.recoveryError)
        assertTrue(main.shows("Your devices. Together."))
        main.tap("Files"); assertTrue(main.shows("Received from Mac"))
        main.tap("Photos"); assertTrue(main.shows("Photo & video backup"))
        for (page in listOf("Screen", "Webcam", "Folder sync", "Remote", "Messages & calls", "Settings", "Clipboard", "Notifications")) {
            main.tap("More"); main.tap(page)
            assertTrue(page, main.shows("‹  More"))
            // Back from any More page must return to the grid, recognised by its heading.
            main.onBackPressed(); Os.pump()
            assertTrue(page, main.shows("Your device toolkit"))
        }
    }

    @Test fun clipboardPageTogglesSharingCopiesAndClearsReceivedText() {
        // Stored before launch so the clipboard page shows it as soon as it opens.
        prefs.edit().putString("pendingClipboard", "from the Mac").apply()
        val main = main()
        main.tap("Shared clipboard  ›")
        assertTrue(main.shows("from the Mac"))
        main.tap("Enable automatic sharing")
        assertTrue(AutomaticClipboard.enabled(app)); assertTrue(main.shows("✓ Automatic sharing on · Turn off"))
        main.tap("Copy to phone clipboard")
        assertEquals("from the Mac", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        main.tap("Clear received text")
        assertFalse(main.shows("from the Mac")); assertFalse(prefs.contains("pendingClipboard"))
        // Once sharing is on, the button carries the new label, so turning it off taps that label.
        main.tap("✓ Automatic sharing on · Turn off"); assertFalse(AutomaticClipboard.enabled(app))
    }

    @Test fun remotePageButtonsReachAnOpenRemoteSession() {
        val main = main()
        main.tap("Remote"); main.tap("Enable remote")
        // A session started directly on RemoteControls receives the page's button presses as
        // events in tap order: the right click first, then the next key.
        val session = RemoteControls.request(app, "start", JSONObject()).second.getString("session")
        main.tap("Right click"); main.tap("Next")
        val events = RemoteControls.request(app, "poll", JSONObject().put("session", session)).second.getJSONArray("events")
        assertEquals("right", events.getJSONObject(0).getString("button"))
        assertEquals("next", events.getJSONObject(1).getString("key"))
    }

    @Test fun photosPageShowsThePermissionState() {
        val main = main(); main.tap("Photos")
        assertTrue(main.shows("Permission required")); assertTrue(main.shows("Allow Photos & videos"))
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Leaving Photos and opening it again makes the page show the newly granted permission
        // state.
        main.tap("Home"); main.tap("Photos")
        assertTrue(main.shows("Sharing allowed")); assertTrue(main.shows("✓ Photos & videos allowed · Manage"))
    }
}
