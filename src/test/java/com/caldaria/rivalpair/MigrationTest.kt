/*
 * Drives the migration screen from end to end. It exports and verifies an encrypted backup and
 * saves a pairing ticket. It then wipes files, settings and the keystore, and restores that backup
 * into the emptied app. The private run helper taps a button, fills any password dialog, answers
 * the document picker and waits for the status line to settle, so each step's outcome is read from
 * the first on-screen text. One temporary folder serves as picker storage, so the backup written
 * before the wipe is the same file restored after it.
 */
package com.caldaria.rivalpair

import android.content.Intent
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rivalpair.stubs.AndroidKeyStoreProvider
import rivalpair.stubs.FolderDocuments
import rivalpair.stubs.Os

class MigrationTest : PhoneTest() {
    private val storage = Files.createTempDirectory("phone-storage").toFile()
    private val password = "correct horse battery"

    private fun screen() = Os.launch(Intent(app, MigrationActivity::class.java)) as MigrationActivity
    /**
     * The wait ends only once the first text differs from the one before the tap and no longer
     * starts with "Working", so a progress line is never returned as the result.
     */
    private fun MigrationActivity.run(button: String, document: String, vararg typed: String): String {
        val before = texts().first()
        tap(button); if (typed.isNotEmpty()) answerDialog(*typed)
        pick(Intent().setData(FolderDocuments.document(document)))
        Os.run(60_000) { texts().first() != before && !texts().first().startsWith("Working") }
        return texts().first()
    }

    @Test fun backupExportsVerifiesSavesTheTicketAndRestoresIntoAFreshInstall() {
        FolderDocuments.install(storage)
        // Both documents are created empty first, so the picker answers can point at existing
        // files that the screen then writes.
        File(storage, "backup.rivalpair").createNewFile(); File(storage, "ticket.json").createNewFile()
        val phoneId = LinkIdentity.id(app); val token = LinkIdentity.token(app)
        File(app.filesDir, "notes.txt").writeText("keep me")
        val fingerprint = LinkIdentity.fingerprint()
        val old = screen()
        assertTrue(old.run("Export encrypted backup", "backup.rivalpair", password).startsWith("Verified backup"))
        assertTrue(old.run("Verify saved backup", "backup.rivalpair", password).startsWith("Backup verified"))
        assertTrue(old.run("Save matching Mac pairing ticket", "ticket.json").startsWith("Pairing ticket saved"))
        // The ticket file is JSON whose "payload" is Base64 of a second JSON object; decoding it
        // gives the deviceID and fingerprint checked below.
        val ticket = JSONObject(String(java.util.Base64.getDecoder().decode(JSONObject(File(storage, "ticket.json").readText()).getString("payload"))))
        assertEquals(phoneId, ticket.getString("deviceID"))
        // A wrong password must end in the failure message, not in a second "Backup verified".
        assertTrue(old.run("Verify saved backup", "backup.rivalpair", "a wrong password!").startsWith("Operation did not complete"))
        Os.reset()

        // A fresh release install: no files, no settings, an empty keystore.
        app.filesDir.deleteRecursively(); app.filesDir.mkdirs(); app.getExternalFilesDir(null)!!.deleteRecursively()
        app.getSharedPreferences("companion", 0).edit().clear().commit()
        AndroidKeyStoreProvider.install()
        val fresh = screen()
        fresh.tap("Restore into this fresh release install")
        // Restoring opens two dialogs: the first is confirmed with no fields typed, the second
        // takes the password.
        answerDialog()
        answerDialog(password); fresh.pick(Intent().setData(FolderDocuments.document("backup.rivalpair")))
        assertTrue(Os.run(60_000) { fresh.texts().first().startsWith("Restored and verified") })
        assertEquals("keep me", File(app.filesDir, "notes.txt").readText())
        assertEquals(phoneId, LinkIdentity.id(app)); assertEquals(token, LinkIdentity.token(app))
        // The restored keystore certificate's SHA-256 hex must equal the ticket's fingerprint,
        // while the fingerprint read before export must not, so the ticket names a key other than
        // the one present at the start.
        assertEquals(ticket.getString("fingerprint"), MessageDigest.getInstance("SHA-256").digest(LinkIdentity.keyStore().getCertificate("companion-wifi-ec-v1").encoded).joinToString("") { "%02x".format(it) })
        assertFalse(fingerprint == ticket.getString("fingerprint"))
        Os.reset()
        val again = screen()
        again.tap("Restore into this fresh release install")
        answerDialog()
        answerDialog(password); again.pick(Intent().setData(FolderDocuments.document("backup.rivalpair")))
        // Restoring again over the restored pairing is refused with a message instead of replacing
        // it.
        assertTrue(Os.run(60_000) { again.shows("Existing pairing is protected") })
    }
}
