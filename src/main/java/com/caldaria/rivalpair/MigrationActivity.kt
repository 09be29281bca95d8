/*
 * Runs the backup, verification, restore and access-regrant screen, with each button starting a
 * two-step flow: an optional password dialog, then a system document picker whose request code
 * tells onActivityResult which operation to finish. The password is kept as a CharArray in a field
 * only between the dialog and the picker result. Backup work then runs on a background thread that
 * owns and zeroes that array. While that thread runs, the running flag blocks every button and the
 * back key. Regrant buttons store the original URI in regrant, so the picked URI can be checked
 * against it before permissions are persisted.
 */
package com.caldaria.rivalpair

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class MigrationActivity : Activity() {
    private lateinit var status: TextView
    /**
     * Set by the password dialog and consumed by onActivityResult; the old array is zero-filled
     * whenever it is replaced, abandoned or the activity is destroyed.
     */
    private var password: CharArray? = null
    /**
     * True from the start of a background backup operation until its result is posted back;
     * addButton and onBackPressed both check it.
     */
    private var running = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // FLAG_SECURE keeps this screen out of screenshots and recent-app previews, because it
        // shows backup status and password prompts.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        scroll.addView(root)
        setContentView(scroll)
        status = TextView(this).apply {
            text = """
Backup, migration & updates

Debug and release use different signing keys. First update the debug app to this migration build. Export and verify a backup outside Android/data, save its matching Mac ticket, and import that ticket on Mac. Only then replace debug with release and restore.

Android permissions and selected-folder access must be granted again. No phone files or app will be deleted automatically.
            """.trimIndent()
            textSize = 16f
        }
        root.addView(status)
        addButton(root, "Export encrypted backup") { askPassword(CREATE_BACKUP) }
        addButton(root, "Verify saved backup") { askPassword(VERIFY_BACKUP) }
        addButton(root, "Save matching Mac pairing ticket") {
            // A failed require throws, and addButton's catch shows its message in status, so no
            // picker opens until the ticket file exists.
            require(MigrationManager.ticket(this).isFile) { "Export a verified backup first" }
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "RivalPair-pairing-migration.json"), CREATE_TICKET)
        }
        addButton(root, "Restore into this fresh release install") {
            AlertDialog.Builder(this).setTitle("Restore verified backup?")
                .setMessage("Restore refuses an existing pairing or app files. Your original backup is retained. Use the matching Mac pairing ticket to preserve trust. You will need Android permissions again.")
                .setNegativeButton("Cancel", null).setPositiveButton("Choose backup") { _, _ -> askPassword(RESTORE_BACKUP) }.show()
        }
        // One regrant button is added per saved folder entry that has a treeUri; entries without
        // one get no button.
        FolderSync.folders(this).let { items ->
            repeat(items.length()) { index ->
                val item = items.getJSONObject(index)
                if (item.has("treeUri")) {
                    val name = item.getString("name")
                    val uri = Uri.parse(item.getString("treeUri"))
                    addGrantButton(root, "Restore folder access: $name", uri, RESTORE_FOLDER)
                }
            }
        }
        FileTransfers.shares(this).let { items ->
            repeat(items.length()) { index ->
                val item = items.getJSONObject(index)
                val name = item.getString("name")
                val uri = Uri.parse(item.getString("uri"))
                // Entries marked as a tree reopen the folder picker under RESTORE_SHARE;
                // single-file shares use the file picker under RESTORE_FILE_SHARE.
                addGrantButton(root, "Restore shared access: $name", uri, if (item.getBoolean("tree")) RESTORE_SHARE else RESTORE_FILE_SHARE)
            }
        }
        addButton(root, "Check an APK update") { startActivity(Intent(this, SafeUpdateActivity::class.java)) }
        addButton(root, "Back") { finish() }
    }

    /**
     * Every button goes through here. Clicks are ignored while running, and any exception from the
     * action becomes the status text instead of escaping the click handler.
     */
    private fun addButton(root: LinearLayout, label: String, action: () -> Unit) {
        root.addView(Button(this).apply {
            text = label
            setOnClickListener {
                if (!running) {
                    try {
                        action()
                    } catch (e: Exception) {
                        status.text = e.message
                    }
                }
            }
        })
    }

    /**
     * Holds one pending URI only, so the grant button clicked last decides which URI
     * onActivityResult will accept.
     */
    private var regrant: Uri? = null
    private fun addGrantButton(root: LinearLayout, label: String, uri: Uri, code: Int) = addButton(root, label) {
        regrant = uri
        // Only single-file shares use ACTION_OPEN_DOCUMENT; folders and tree shares need
        // ACTION_OPEN_DOCUMENT_TREE. EXTRA_INITIAL_URI opens the picker at the original location.
        val picker = if (code == RESTORE_FILE_SHARE) Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE) else Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), code)
    }

    private fun askPassword(code: Int) {
        val input = EditText(this).apply { hint = "Backup password (at least 12 characters)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS }
        val dialog = AlertDialog.Builder(this).setTitle(if (code == CREATE_BACKUP) "Choose a strong backup password" else "Enter backup password")
            .setMessage("Keep the password separately. A forgotten password cannot be recovered. Backups include private files and pairing credentials.").setView(input)
            .setNegativeButton("Cancel", null).setPositiveButton("Continue", null).create()
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The positive button's listener is replaced after show so that a short password keeps the
        // dialog open; for example, 11 characters sets the field error and nothing is dismissed.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (input.text.length < 12) { input.error = "At least 12 characters"; return@setOnClickListener }
                // The previous array is wiped before the new one is stored, and the text field is
                // cleared, so the password is kept only in this array.
                password?.fill('\u0000'); password = input.text.toString().toCharArray(); input.text.clear(); dialog.dismiss()
                // Creating a backup asks for a new document with a suggested name, while verify
                // and restore open an existing one.
                val picker = Intent(if (code == CREATE_BACKUP) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT).apply {
                        if (code == CREATE_BACKUP) putExtra(Intent.EXTRA_TITLE, "RivalPair-backup.rivalpair")
                    }
                    .setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(picker, code)
            }
        }
        dialog.show()
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // Cancelling a picker, or getting no URI back, wipes and drops the password, so the next
        // attempt has to ask for it again.
        if (result != RESULT_OK || data?.data == null) { password?.fill('\u0000'); password = null; return }
        val uri = data.data!!
        // This range covers 104 to 106, the three regrant codes, so those constants must stay
        // consecutive.
        if (code in RESTORE_FOLDER..RESTORE_SHARE) {
            try {
                // The picked URI must equal the stored original; choosing any other document or
                // folder is rejected with this message.
                require(uri == regrant) { "Choose the original file/folder to retain its sharing ID" }
                // Only the read and write bits are kept from the returned flags. Read is always
                // required, and write only for RESTORE_FOLDER: a read-only share passes, but a
                // read-only sync folder fails.
                val take = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                require(take and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 &&
                    (code != RESTORE_FOLDER || take and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)) { "This folder needs read/write access" }
                contentResolver.takePersistableUriPermission(uri, take)
                if (code == RESTORE_FOLDER) FolderSync.selectTree(this, uri) else FileTransfers.share(this, uri, code == RESTORE_SHARE)
                status.text = "Access restored; the existing folder/share ID is unchanged."
            } catch (e: Exception) {
                status.text = e.message
            }
            // Cleared on success and on failure alike, so a later result cannot match an old grant
            // request.
            regrant = null
            return
        }
        if (code == CREATE_TICKET) {
            try {
                // Mode "wt" truncates the target, so an overwritten document holds only the copied
                // ticket bytes.
                contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                    MigrationManager.ticket(this).inputStream().use { it.copyTo(out) }
                }
                status.text = "Pairing ticket saved. Import it on Mac with the backup from the same export. The ticket alone contains no pairing token."
            } catch (e: Exception) {
                status.text = e.message
            }
            return
        }
        // The password is null when no dialog stored one in this activity instance, so the user is
        // asked to start the operation again.
        val chars = password ?: run {
            status.text = "Please choose the operation again and re-enter the password."
            return
        }
        // The field is cleared here so that only the worker's local chars refers to the array, and
        // the worker wipes it in its finally block.
        password = null
        running = true
        status.text = "Working locally… Keep this app open. Nothing will be uninstalled."
        Thread {
            var restored = false
            // Each manager call returns the status text. Any exception becomes a prefixed message,
            // with a fixed fallback when the exception has no message.
            val message = try {
                when (code) {
                    CREATE_BACKUP -> MigrationManager.export(this, uri, chars)
                    VERIFY_BACKUP -> MigrationManager.verify(this, uri, chars)
                    // restored becomes true only when restore returns normally, and only then is
                    // the follow-up dialog shown.
                    RESTORE_BACKUP -> MigrationManager.restore(this, uri, chars).also { restored = true }
                    else -> error("Unknown operation")
                }
            } catch (e: Exception) {
                "Operation did not complete: " + (e.message ?: "Verification failed. Original files remain protected.")
            } finally { chars.fill('\u0000') }
            runOnUiThread {
                running = false
                // running is reset even if the activity is gone; the status and dialog are only
                // touched when it still exists.
                if (!isDestroyed) {
                    status.text = message
                    if (restored) AlertDialog.Builder(this).setMessage("Reopen Backup, migration & updates to restore access to your original folders and shared files. Then reconnect Wi-Fi.")
                        .setPositiveButton("OK", null).show()
                }
            }
        }.start()
    }

    override fun onBackPressed() {
        // Leaving mid-operation is refused with a toast, though the worker thread itself is not
        // tied to the activity.
        if (running) Toast.makeText(this, "Wait for verification to finish", Toast.LENGTH_SHORT).show()
        else super.onBackPressed()
    }
    override fun onDestroy() {
        // This wipes a password entered in the dialog whose picker result never arrived.
        password?.fill('\u0000')
        password = null
        super.onDestroy()
    }

    companion object {
        /**
         * These are request codes for startActivityForResult, and they tell onActivityResult which
         * flow a result belongs to.
         */
        private const val CREATE_BACKUP = 100
        private const val VERIFY_BACKUP = 101
        private const val RESTORE_BACKUP = 102
        private const val CREATE_TICKET = 103
        private const val RESTORE_FOLDER = 104
        private const val RESTORE_FILE_SHARE = 105
        private const val RESTORE_SHARE = 106
    }
}
