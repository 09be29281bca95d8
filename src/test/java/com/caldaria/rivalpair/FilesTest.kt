/*
 * Exercises file sharing between phone and Mac over a temporary folder installed with
 * FolderDocuments. Tests share a file and a folder from the Files tab and read them back through
 * the files/ API in offset chunks. They upload into the received inbox with a start, chunk and
 * commit sequence checked against a SHA-256. They also restore share access after migration and
 * take an APK through SafeUpdateActivity to UpdateProvider.
 */
package com.caldaria.rivalpair

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import rivalpair.stubs.FolderDocuments
import rivalpair.stubs.Os

class FilesTest : PhoneTest() {
    /**
     * JUnit creates this per test instance, so every test starts from a fresh storage folder.
     */
    private val storage = Files.createTempDirectory("phone-storage").toFile()

    @Before fun storage() {
        FolderDocuments.install(storage)
        File(storage, "report.pdf").writeBytes(ByteArray(300_000) { (it % 7).toByte() })
        File(storage, "Photos/2026").mkdirs(); File(storage, "Photos/2026/a.jpg").writeText("jpeg")
    }

    private fun shareBoth(main: MainActivity) {
        main.tap("Files"); main.tap("Share files with Mac")
        // The file comes back as clip data, and the folder comes back as a tree URI in the data
        // field.
        main.pick(Intent().apply { clipData = ClipData.newRawUri("", FolderDocuments.document("report.pdf")) })
        main.tap("Share folder with Mac"); main.pick(Intent().setData(FolderDocuments.tree("Photos")))
    }

    @Test fun filesTabSharesStopsSharingAndOpensTheInbox() {
        // Seeds the inbox directly, so the Open folder view has a nested file to offer.
        File(FileTransfers.received(app), "trip/day1.txt").apply { parentFile!!.mkdirs(); writeText("sunny") }
        val main = main(); shareBoth(main)
        assertTrue(main.shows("report.pdf")); assertTrue(main.shows("Shared file")); assertTrue(main.shows("Shared folder"))
        // Stop sharing removes the folder share and leaves one entry, the file.
        main.tap("Stop sharing"); assertFalse(main.shows("Shared folder")); assertEquals(1, FileTransfers.shares(app).length())
        main.tap("Open folder"); main.tap("Open / share file")
        val uri = Os.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.caldaria.rivalpair.received/trip/day1.txt", uri.toString())
        assertEquals("sunny", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test fun theMacReadsSharesAndUploadsIntoTheInbox() {
        val main = main(); shareBoth(main); connect()
        val items = post("files/list").json.getJSONArray("items")
        // Items keep sharing order, with the file at index 0 and the folder at index 1.
        val file = items.getJSONObject(0).getString("id"); val folder = items.getJSONObject(1).getString("id")
        assertEquals(300_000, post("files/manifest", JSONObject().put("id", file)).json.getJSONArray("entries").getJSONObject(0).getInt("size"))
        val tree = post("files/manifest", JSONObject().put("id", folder)).json.getJSONArray("entries")
        // Folder entries are relative to the shared tree, and the directory is listed before its
        // file.
        assertEquals(listOf("2026", "2026/a.jpg"), (0 until tree.length()).map { tree.getJSONObject(it).getString("path") })
        val part = post("files/read", JSONObject().put("id", file).put("offset", 262_144)).json
        // Reading from 262,144 returns the remaining 37,856 bytes. The returned offset, 300,000,
        // is where a next read would start.
        assertEquals(300_000 - 262_144, Base64.decode(part.getString("data"), 0).size); assertEquals(300_000, part.getInt("offset"))
        assertEquals("jpeg", String(Base64.decode(post("files/read", JSONObject().put("id", folder).put("path", "2026/a.jpg").put("offset", 0)).json.getString("data"), 0)))

        // Each upload is a start that declares size and hash, one chunk at offset 0, and a commit.
        // Passing a different sha makes the hash check fail.
        fun upload(name: String, data: ByteArray, sha: String = sha(data)): Pair<Int, JSONObject> {
            val t = post("files/put/start", JSONObject().put("path", name).put("size", data.size).put("sha256", sha)).json.getString("transferId")
            post("files/put/chunk", JSONObject().put("transferId", t).put("offset", 0).put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
            return post("files/put/commit", JSONObject().put("transferId", t)).let { it.code to it.json }
        }
        assertEquals("notes.txt", upload("notes.txt", "one".toByteArray()).second.getString("path"))
        // A second upload with the same name gets " (1)" before the extension instead of
        // overwriting the first.
        assertEquals("notes (1).txt", upload("notes.txt", "two".toByteArray()).second.getString("path"))
        assertEquals("Received notes (1).txt", FileTransfers.activity)
        // A hash mismatch is refused with 409 and leaves no file in the inbox and no inbox-
        // temporary in the cache.
        assertEquals(409, upload("bad.txt", "three".toByteArray(), sha("other".toByteArray())).first)
        assertFalse(File(FileTransfers.received(app), "bad.txt").exists())
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("inbox-") })
        // A path that climbs out of the inbox is refused already at start.
        assertEquals(409, post("files/put/start", JSONObject().put("path", "../x").put("size", 1).put("sha256", sha(byteArrayOf(1)))).code)
        File(FileTransfers.received(app), "Zips").mkdir()
        val received = post("files/list").json.getJSONArray("received")
        assertEquals(listOf("Zips", "notes (1).txt", "notes.txt"), (0 until received.length()).map { received.getJSONObject(it).getString("name") })
        main.tap("Files")
        // The failed upload stays visible on the Files tab as incomplete.
        assertTrue(Os.run(3_000) { main.shows("notes (1).txt") && main.shows("Incomplete upload of bad.txt") })
    }

    @Test fun restoringSharedAccessKeepsTheShareId() {
        val main = main(); shareBoth(main)
        val before = FileTransfers.shares(app).getJSONObject(0).getString("id")
        val migration = Os.launch(Intent(app, MigrationActivity::class.java))
        // Picking the same document again restores access for the existing share instead of adding
        // a new one, so the count stays at two.
        migration.tap("Restore shared access: report.pdf")
        migration.pick(Intent().setData(FolderDocuments.document("report.pdf")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertTrue(migration.shows("Access restored"))
        assertEquals(before, FileTransfers.shares(app).getJSONObject(0).getString("id")); assertEquals(2, FileTransfers.shares(app).length())
    }

    @Test fun safeUpdateVerifiesAgainstTheInstalledAppAndHandsTheInstallerTheVerifiedCopy() {
        val packages = org.robolectric.Shadows.shadowOf(app.packageManager)
        val ours = android.content.pm.Signature(byteArrayOf(1, 2, 3)); val theirs = android.content.pm.Signature(byteArrayOf(4, 5, 6))
        // The installed app is signed by ours at build 8, and every candidate is compared against
        // this.
        packages.getInternalMutablePackageInfo(app.packageName).apply { signatures = arrayOf(ours); longVersionCode = 8 }
        val copy = File(app.cacheDir, "verified-update.apk").path
        // What the phone's package parser reads from the chosen APK.
        fun parsed(version: Long, signer: android.content.pm.Signature) = packages.setPackageArchiveInfo(copy, android.content.pm.PackageInfo().apply {
            packageName = app.packageName; versionName = "0.4.$version"; longVersionCode = version; signatures = arrayOf(signer); applicationInfo = android.content.pm.ApplicationInfo()
        })
        File(storage, "update.apk").writeBytes(ByteArray(1000) { it.toByte() })
        val update = Os.launch(Intent(app, SafeUpdateActivity::class.java))
        fun choose(): String {
            update.tap("Choose APK update"); update.pick(Intent().setData(FolderDocuments.document("update.apk")))
            Os.run(5_000) { !update.texts().first().startsWith("Verifying") }
            return update.texts().first()
        }
        parsed(9, theirs); assertTrue(choose().startsWith("Update refused: Signing key differs"))
        // The same signer with the same build 8 is refused too.
        parsed(8, ours); assertTrue(choose().startsWith("Update refused: Updates must have a higher build number"))
        // A refused update removes its cache copy.
        assertFalse(File(copy).exists())
        parsed(9, ours); assertTrue(choose().startsWith("Verified RivalPair 0.4.9 · build 9"))
        packages.setCanRequestPackageInstalls(true)
        // With installs allowed, answering the dialog hands the APK to an external installer
        // intent.
        answerDialog()
        val install = Os.external.last()
        assertEquals(Intent.ACTION_VIEW, install.action); assertEquals("application/vnd.android.package-archive", install.type)
        // Through the content URI, the installer reads the same bytes that were picked.
        assertTrue(app.contentResolver.openInputStream(install.data!!)!!.readBytes().contentEquals(File(storage, "update.apk").readBytes()))
        // Write mode is rejected by UpdateProvider's read-only check.
        assertTrue(runCatching { app.contentResolver.openFileDescriptor(install.data!!, "w") }.isFailure)
    }
}
