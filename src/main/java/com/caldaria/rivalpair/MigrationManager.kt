/*
 * Backs up and restores the app's files, shared preferences and Wi-Fi signing key as a
 * password-encrypted archive at a user-chosen Uri. export snapshots every preferences file to
 * JSON, generates a new identity and a ticket signed by the current keystore key, zips the files,
 * external, preferences and identity directories with MigrationArchive, and encrypts the zip with
 * BackupCodec. It then reads the result back and compares digests before publishing the ticket.
 * verify and restore share unpack, which decrypts, extracts and cross-checks identity, ticket and
 * settings; restore then commits files, key and preferences together through a MigrationSwap
 * journal. The shared busy flag allows one operation at a time, and recover completes or undoes an
 * interrupted swap.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MigrationManager {
    /**
     * Set only inside synchronized(this) after checking it is false, and cleared in each
     * operation's finally; volatile so other threads see the reset.
     */
    @Volatile var busy = false
    @Volatile var recoveryError = ""

    /**
     * Lives under noBackupFilesDir and is created on every call, so callers can write into it
     * without checking that it exists.
     */
    private fun base(c: Context) = File(c.noBackupFilesDir, "migration").apply { mkdirs() }
    /**
     * The swap covers both filesDir and the external files directory; checkNotNull throws
     * IllegalStateException when external storage is unavailable.
     */
    private fun transaction(c: Context) = MigrationSwap(
        File(base(c), "restore.journal"),
        listOf(c.filesDir, checkNotNull(c.getExternalFilesDir(null)) { "Phone storage unavailable" }),
    )

    /**
     * Snapshotted even when no XML file exists for them yet.
     */
    private val aliases = listOf("companion", "selected-sync-recovery", "sms-send-receipts")

    /**
     * Produces {fileName: {key: {"type", "value"}}}; any preference value of another type throws
     * and aborts the caller.
     */
    private fun snapshot(c: Context): JSONObject {
        val all = JSONObject()
        val discovered = File(c.applicationInfo.dataDir, "shared_prefs")
            .listFiles()
            ?.filter { it.extension == "xml" }
            .orEmpty()
            .map { it.nameWithoutExtension }
        // The fixed aliases are always included even without an XML file, and names are sorted so
        // two snapshots of the same state give the same string, which the settings check at the end
        // of export relies on.
        val names = (aliases + discovered).distinct().sorted()
        // require throws IllegalArgumentException for any name that is not 1 to 100 letters,
        // digits, underscores, dots or hyphens.
        names.forEach { name ->
            require(Regex("[A-Za-z0-9_.-]{1,100}").matches(name))
            val item = JSONObject()
            // Keys are sorted so the JSON string is stable between snapshots.
            c.getSharedPreferences(name, Context.MODE_PRIVATE).all.toSortedMap().forEach { (k, v) ->
                val type = when (v) {
                    is String -> "string"
                    is Int -> "int"
                    is Long -> "long"
                    is Float -> "float"
                    is Boolean -> "boolean"
                    is Set<*> -> "set"
                    else -> error("Unsupported setting")
                }
                // Example: the set {"b","a"} is stored as {"type":"set","value":["a","b"]}.
                item.put(k, JSONObject().put("type", type).put("value", if (v is Set<*>) JSONArray(v.map { it as String }.sorted()) else v))
            }
            all.put(name, item)
        }
        return all
    }

    /**
     * Each named file is cleared and rewritten, so keys missing from the JSON are removed; files
     * the JSON does not name are left untouched. A failure partway leaves earlier files already
     * committed.
     */
    private fun applyPrefs(c: Context, all: JSONObject) {
        val names = all.keys()
        while (names.hasNext()) {
            val file = names.next()
            require(Regex("[A-Za-z0-9_.-]{1,100}").matches(file))
            val editor = c.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear()
            val entries = all.getJSONObject(file)
            val keys = entries.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = entries.getJSONObject(key)
                when (value.getString("type")) {
                    "string" -> editor.putString(key, value.getString("value"))
                    "int" -> editor.putInt(key, value.getInt("value"))
                    "long" -> editor.putLong(key, value.getLong("value"))
                    "float" -> editor.putFloat(key, value.getDouble("value").toFloat())
                    "boolean" -> editor.putBoolean(key, value.getBoolean("value"))
                    "set" -> {
                        val array = value.getJSONArray("value")
                        // Duplicate strings in the array collapse into one set entry.
                        editor.putStringSet(key, List(array.length()) { array.getString(it) }.toSet())
                    }
                    else -> error("Unsupported setting")
                }
            }
            // commit writes synchronously and returns false on failure, which is turned into an
            // exception here.
            check(editor.commit()) { "Could not save settings" }
        }
    }

    /**
     * Loads the Android keystore afresh on each call; load(null) needs no password for this
     * provider.
     */
    private fun keystore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Throws before changing anything if the saved snapshot is missing. applyPrefs only touches
     * files it names, so files created since the snapshot are cleared first; the imported key is
     * then deleted.
     */
    private fun rollbackMetadata(c: Context) {
        val backup = File(base(c), "previous-preferences.json")
        require(backup.exists()) { "Recovery settings missing; original files remain protected" }
        val previous = JSONObject(backup.readText())
        val current = snapshot(c)
        val names = current.keys()
        while (names.hasNext()) {
            val key = names.next()
            if (!previous.has(key)) {
                check(c.getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear().commit())
            }
        }
        applyPrefs(c, previous)
        keystore().takeIf { it.containsAlias("companion-wifi-ec-v1") }?.deleteEntry("companion-wifi-ec-v1")
    }

    /**
     * The journal exists only while a restore's swap is in progress, so its presence means that
     * swap was interrupted.
     */
    fun recover(c: Context) {
        if (File(base(c), "restore.journal").exists()) {
            transaction(c).recover { rollbackMetadata(c) }
        }
        // Scratch directories outlive their operation only if the process died before its finally
        // block ran.
        base(c).listFiles().orEmpty()
            .filter { it.isDirectory && (it.name.startsWith("export-") || it.name.startsWith("restore-")) }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Throws IllegalStateException while the link is busy or any screen, webcam or microphone
     * sharing is active; only then is clipboard sync stopped.
     */
    private fun idle(c: Context) {
        check(
            LinkService.quiescent() && !ScreenHub.active && !WebcamHub.active &&
                !MicrophoneHub.active,
        ) {
            "Disconnect Wi-Fi and stop sharing before migration"
        }
        AutomaticClipboard.stop()
    }

    fun ticket(c: Context) = File(c.filesDir, "migration-ticket.json")

    /**
     * Lowercase, two digits per byte: bytes 0x0A and 0xFF give "0aff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun export(c: Context, uri: Uri, password: CharArray): String {
        // The check sits outside try, so a refused call never reaches finally and never clears
        // another operation's busy flag.
        synchronized(this) { check(!busy); busy = true }
        // The random name keeps concurrent leftovers apart, and recover removes it if the process
        // dies.
        val root = File(base(c), "export-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            idle(c)
            // A new identity is generated for each export and its private key goes into the
            // archive, while the existing keystore key signs the ticket.
            val identityMaterial = IdentityCertificate.generate()
            val identity = File(root, "identity").apply { mkdirs() }
            File(identity, "private.pk8").writeBytes(identityMaterial.privateKey)
            File(identity, "certificate.der").writeBytes(identityMaterial.certificate)
            val now = System.currentTimeMillis() / 1000
            val migrationID = UUID.randomUUID().toString()
            val ks = LinkIdentity.keyStore()
            // The current key's certificate is shipped with the ticket so its signature can be
            // checked against it.
            val certificate = ks.getCertificate("companion-wifi-ec-v1").encoded
            // The ticket expires 30 days after creation.
            val payload = JSONObject()
                .put("version", 1)
                .put("migrationID", migrationID)
                .put("deviceID", LinkIdentity.id(c))
                .put("tokenHash", hex(MessageDigest.getInstance("SHA-256").digest(LinkIdentity.token(c).toByteArray())))
                .put("fingerprint", hex(MessageDigest.getInstance("SHA-256").digest(identityMaterial.certificate)))
                .put("created", now).put("expires", now + 2_592_000L).toString()
            // The signature covers these exact bytes, which is why the payload is Base64-encoded
            // rather than re-serialised.
            val bytes = payload.toByteArray()
            val signatureEngine = Signature.getInstance("SHA256withECDSA")
            signatureEngine.initSign(ks.getKey("companion-wifi-ec-v1", null) as PrivateKey)
            signatureEngine.update(bytes)
            val ticket = JSONObject()
                .put("version", 1)
                .put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signatureEngine.sign()))
                .put("certificate", Base64.getEncoder().encodeToString(certificate))
                .toString()
            File(identity, "ticket.json").writeText(ticket)
            val preferences = File(root, "preferences").apply { mkdirs() }
            val settings = snapshot(c).toString()
            File(preferences, "settings.json").writeText(settings)
            // restore rejects any sourceBuild above 8 and any other package name.
            File(preferences, "backup.json").writeText(
                JSONObject().put("schema", 1).put("package", c.packageName)
                    .put("sourceBuild", 8).put("migrationID", migrationID).toString(),
            )
            val archive = File(root, "backup.zip")
            val externalRoot = checkNotNull(c.getExternalFilesDir(null)) { "Phone storage unavailable" }.apply { mkdirs() }
            // Each key becomes a top-level directory in the archive; unpack later reads "files",
            // "external", "preferences" and "identity" back by these names.
            val roots = linkedMapOf("files" to c.filesDir, "external" to externalRoot, "preferences" to preferences, "identity" to identity)
            val manifest = MigrationArchive.create(archive, roots)
            MigrationArchive.inspect(archive, Long.MAX_VALUE)
            // "wt" truncates any existing content at the Uri; !! throws if the provider returns no
            // stream.
            c.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                archive.inputStream().use { BackupCodec.encrypt(it, out, password) }
            }
            val readback = File(root, "readback.zip")
            // The readback is decrypted from the Uri itself, so the check below covers what was
            // actually stored, not just what was written.
            c.contentResolver.openInputStream(uri)!!.use { input ->
                readback.outputStream().use { BackupCodec.decrypt(input, it, password, archive.length() + 1) }
            }
            // Byte-level equality of the readback and the original archive is required before
            // anything else is rechecked.
            require(MigrationArchive.digest(readback) == MigrationArchive.digest(archive)) { "Backup readback differs" }
            MigrationArchive.inspect(readback, Long.MAX_VALUE)
            // The source directories and settings are compared again after the slow encrypt, so
            // changes made during export fail it.
            MigrationArchive.verifySources(roots, manifest)
            require(snapshot(c).toString() == settings) { "Settings changed during export; create a fresh backup" }
            // Writing a temporary file and then moving it replaces the ticket in one step, and
            // only after every check has passed.
            val temporary = File(c.filesDir, "migration-ticket.tmp").apply { writeText(ticket) }
            Files.move(temporary.toPath(), ticket(c).toPath(), StandardCopyOption.REPLACE_EXISTING)
            val files = manifest.count { !it.directory }
            return "Verified backup $migrationID · $files files. Save the matching Mac pairing ticket too. " +
                "Keep this backup outside Android/data before uninstalling."
        } finally { password.fill('\u0000'); root.deleteRecursively(); busy = false }
    }

    fun verify(c: Context, uri: Uri, password: CharArray): String = unpack(c, uri, password, restore = false)
    fun restore(c: Context, uri: Uri, password: CharArray): String = unpack(c, uri, password, restore = true)

    private fun unpack(c: Context, uri: Uri, password: CharArray, restore: Boolean): String {
        synchronized(this) { check(!busy); busy = true }
        val root = File(base(c), "restore-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            idle(c)
            val archive = File(root, "backup.zip")
            c.contentResolver.openInputStream(uri)!!.use { input ->
                archive.outputStream().use {
                    // Leaves 32 MiB of headroom: with 100 MiB usable the limit is 68 MiB, and
                    // below 32 MiB it becomes 0.
                    BackupCodec.decrypt(input, it, password, maxOf(0L, root.usableSpace - 32L * 1024 * 1024))
                }
            }
            val out = File(root, "extracted")
            // Free space is measured again here, after the decrypted archive has taken its share.
            val manifest = MigrationArchive.extract(
                archive,
                out,
                maxOf(0L, root.usableSpace - 32L * 1024 * 1024),
            )
            val identity = File(out, "identity")
            val settings = JSONObject(File(out, "preferences/settings.json").readText())
            val metadata = JSONObject(File(out, "preferences/backup.json").readText())
            // Any of these failing throws the same message, including a missing key inside
            // backup.json.
            require(
                metadata.getInt("schema") == 1 &&
                    metadata.getString("package") == c.packageName &&
                    metadata.getInt("sourceBuild") <= 8,
            ) { "Backup requires a newer compatible RivalPair build" }
            val factory = CertificateFactory.getInstance("X.509")
            val certificate = factory.generateCertificate(
                ByteArrayInputStream(File(identity, "certificate.der").inputStream().use { it.readBytes() }),
            ) as X509Certificate
            val privateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(File(identity, "private.pk8").readBytes()))
            // Signing three bytes with the private key and verifying them with the certificate
            // proves the two belong together.
            val probe = byteArrayOf(1, 2, 3)
            val sign = Signature.getInstance("SHA256withECDSA")
            sign.initSign(privateKey); sign.update(probe)
            val verify = Signature.getInstance("SHA256withECDSA")
            verify.initVerify(certificate); verify.update(probe)
            require(verify.verify(sign.sign())) { "Backup identity mismatch" }
            val envelope = File(identity, "ticket.json").readText()
            val envelopeJson = JSONObject(envelope)
            val payload = Base64.getDecoder().decode(envelopeJson.getString("payload"))
            val ticketJson = JSONObject(String(payload))
            // Ties the ticket to this certificate by its SHA-256 fingerprint.
            require(ticketJson.getString("fingerprint") == hex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded)))
            require(metadata.getString("migrationID") == ticketJson.getString("migrationID")) { "Backup and pairing ticket do not match" }
            // getJSONObject throws if the companion settings, deviceId or wifiToken are missing,
            // so such backups fail verification.
            val companion = settings.getJSONObject("companion")
            require(companion.getJSONObject("deviceId").getString("value") == ticketJson.getString("deviceID"))
            val token = companion.getJSONObject("wifiToken").getString("value")
            require(hex(MessageDigest.getInstance("SHA-256").digest(token.toByteArray())) == ticketJson.getString("tokenHash"))
            if (restore) {
                // Refuses when a signing key already exists or the app was ever paired, so restore
                // never overwrites a live identity.
                check(!keystore().containsAlias("companion-wifi-ec-v1") && !LinkIdentity.prefs(c).getBoolean("publicPaired", false)) {
                    "Restore requires a fresh app that has never connected. Existing pairing is protected."
                }
                // Any regular file at any depth counts; empty directories do not block a restore.
                require(!c.filesDir.hasFiles() && !c.getExternalFilesDir(null)!!.hasFiles()) {
                    "Existing app files are protected. Restore only into a fresh installation."
                }
                val rollback = File(base(c), "previous-preferences.json")
                // The previous settings are synced to disk before the swap so rollbackMetadata can
                // read them after a crash mid-commit.
                rollback.outputStream().use { it.write(snapshot(c).toString().toByteArray()); it.fd.sync() }
                val filesSource = File(out, "files").apply { mkdirs() }
                val externalSource = File(out, "external").apply { mkdirs() }
                // Files and metadata are committed together; rollbackMetadata restores
                // the previous settings and removes the key if the swap is undone.
                transaction(c).commit(listOf(filesSource, externalSource), {
                    // Imports the backed-up key for signing only, under the alias that export
                    // signs tickets with.
                    keystore().setEntry(
                        "companion-wifi-ec-v1",
                        KeyStore.PrivateKeyEntry(privateKey, arrayOf(certificate)),
                        KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .build(),
                    )
                    applyPrefs(c, settings)
                }, { rollbackMetadata(c) })
                // Runs only after the commit returns, so a failed swap leaves this file in place.
                File(c.filesDir, "wifi-pair.json").delete()
                return "Restored and verified. Files, settings and phone ID are preserved. " +
                    "Import the matching pairing ticket on Mac, then allow Android permissions and reselect shared folders before connecting."
            }
            // Directory entries are excluded from the count.
            val files = manifest.count { !it.directory }
            return "Backup verified · $files files · migration ${ticketJson.getString("migrationID")}"
        } finally { password.fill('\u0000'); root.deleteRecursively(); busy = false }
    }

    /**
     * True if any regular file exists at any depth below this directory.
     */
    private fun File.hasFiles() = walkTopDown().any { it.isFile }
}
