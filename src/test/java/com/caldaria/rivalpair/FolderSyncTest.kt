/*
 * Covers folder sync from two sides: the Folder sync page on the phone, and FolderSync.request
 * calls made directly. An app-owned folder is browsed, edited and opened from the page. A folder
 * picked from phone storage is written, listed and archived through its documents, while an
 * app-owned folder keeps its own copy of the same path.
 */
package com.caldaria.rivalpair

import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rivalpair.stubs.FolderDocuments
import rivalpair.stubs.Os

class FolderSyncTest : PhoneTest() {

    @Test fun folderSyncPagePausesBrowsesWritesTextAndOpensOtherFiles() {
        // request returns a status and body pair, and the new folder's id comes from the body.
        val id = FolderSync.request(app, "create", JSONObject().put("name", "Trips")).second.getString("id")
        FolderSync.request(app, "mkdir", JSONObject().put("rootId", id).put("path", "docs"))
        // Written straight to disk through localPath, so the page must pick up files it did not
        // create.
        FolderSync.localPath(app, id, "docs/map.png").writeBytes(byteArrayOf(1, 2, 3))
        val main = main(); main.tap("More"); main.tap("Folder sync")
        assertTrue(main.shows("Trips")); assertTrue(main.shows("Ready for Wi-Fi sync"))
        main.tap("Pause"); assertTrue(Os.run(3_000) { main.shows("Paused on phone") })
        main.tap("Resume"); assertTrue(Os.run(3_000) { main.shows("Ready for Wi-Fi sync") })
        main.tap("Open folder"); main.tap("docs"); assertTrue(main.shows("map.png"))
        // The dialog is answered with a file name and its text, and the file is created in the
        // open docs folder.
        main.tap("New text file"); answerDialog("plan.txt", "day one")
        assertTrue(Os.run(5_000) { main.shows("plan.txt") })
        assertEquals("day one", FolderSync.localPath(app, id, "docs/plan.txt").readText())
        // Tapping an existing text file opens it for editing, and the new contents are saved over
        // it.
        main.tap("plan.txt"); answerDialog("plan.txt", "day one\nday two")
        assertTrue(Os.run(5_000) { FolderSync.localPath(app, id, "docs/plan.txt").readText() == "day one\nday two" })
        main.tap("map.png")
        val chooser = Os.external.last()
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI path is the folder id followed by the path inside the folder.
        assertEquals("content://com.caldaria.rivalpair.synced/$id/docs/map.png", uri.toString())
        assertTrue(app.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        main.tap("‹ Parent folder"); assertTrue(main.shows("docs"))
        // Going back from a folder's top level returns to the list of synced folders.
        main.onBackPressed(); Os.pump(); assertTrue(main.shows("Trips"))
        // Deleting the whole folder while browsing it must still let the parent button land on the
        // folder list, with Home shown once.
        main.tap("Open folder"); main.tap("docs"); FolderSync.localPath(app, id).deleteRecursively(); main.tap("‹ Parent folder")
        assertTrue(main.shows("Trips")); assertEquals(1, main.texts().count { it == "Home" })
    }

    @Test fun aChosenPhoneFolderSyncsThroughItsDocumentsAndItsTransfersStayApart() {
        val storage = Files.createTempDirectory("phone-storage").toFile()
        FolderDocuments.install(storage)
        val tree = FolderDocuments.tree()
        val main = main(); main.tap("More"); main.tap("Folder sync"); main.tap("Choose phone folder")
        main.pick(Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertTrue(Os.run(5_000) { FolderSync.folders(app).length() == 1 })
        val selected = FolderSync.folders(app).getJSONObject(0).getString("id")
        val app2 = FolderSync.request(app, "create", JSONObject().put("name", "Notes")).second.getString("id")
        val data = "hello".toByteArray()
        // expected "missing" requires that nothing exists at the path yet.
        fun start(root: String) = FolderSync.request(app, "put/start", JSONObject().put("rootId", root).put("path", "a/hello.txt").put("expected", "missing").put("sha256", sha(data)).put("size", data.size)).second.getString("transferId")
        val outside = start(selected); val inside = start(app2)
        for (t in listOf(outside, inside)) {
            assertEquals(200, FolderSync.request(app, "put/chunk", JSONObject().put("transferId", t).put("offset", 0).put("data", Base64.encodeToString(data, Base64.NO_WRAP))).first)
            assertEquals(200, FolderSync.request(app, "put/commit", JSONObject().put("transferId", t)).first)
        }
        // The same relative path lands in the picked storage folder for one transfer and under the
        // app's own folder for the other.
        assertEquals("hello", File(storage, "a/hello.txt").readText())
        assertEquals("hello", FolderSync.localPath(app, app2, "a/hello.txt").readText())
        assertEquals(200, FolderSync.request(app, "mkdir", JSONObject().put("rootId", selected).put("path", "b")).first)
        assertTrue(File(storage, "b").isDirectory)
        val manifest = FolderSync.request(app, "manifest", JSONObject().put("rootId", selected)).second.getJSONArray("entries")
        assertEquals(listOf("a", "a/hello.txt", "b"), (0 until manifest.length()).map { manifest.getJSONObject(it).getString("path") })
        // Archiving names the hash the file is expected to have, and with a match the file is
        // removed from the tree.
        assertEquals(200, FolderSync.request(app, "archive", JSONObject().put("rootId", selected).put("path", "a/hello.txt").put("expected", sha(data))).first)
        assertTrue(!File(storage, "a/hello.txt").exists())
    }
}
