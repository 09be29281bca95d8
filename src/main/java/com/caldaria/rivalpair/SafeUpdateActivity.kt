/*
 * Lets the user pick an APK in the document picker, copies it into the cache directory on a worker
 * thread, checks it against the installed package, and then hands it to the system installer.
 * onActivityResult copies the file and calls verify, then stores the accepted copy in ready. The
 * confirmation dialog calls install, which verifies that same file again before launching the
 * installer. A refused or cancelled update deletes the cached copy and clears ready.
 */
package com.caldaria.rivalpair

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.security.MessageDigest

class SafeUpdateActivity : Activity() {
  private lateinit var status: TextView
  /**
   * The cached APK that last passed verify; install refuses to run while it is null.
   */
  private var ready: File? = null

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
    status = TextView(this).apply { text = "Safe app updates\n\nChoose a newer RivalPair APK signed by the same key as this installation. Android will ask before installation and preserves app data. Debug-to-release requires the separate verified migration flow." }
    root.addView(status)
    // onActivityResult acts only on request code 110, and the MIME type limits the picker to APK
    // files.
    root.addView(Button(this).apply { text = "Choose APK update"; setOnClickListener { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/vnd.android.package-archive").addCategory(Intent.CATEGORY_OPENABLE), 110) } })
    setContentView(root)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != 110 || resultCode != RESULT_OK) return
    val source = data?.data ?: return
    status.text = "Verifying update…"
    Thread {
      try {
        // Every pick overwrites the same cache file, so only one candidate exists at a time.
        val copy = File(cacheDir, "verified-update.apk")
        contentResolver.openInputStream(source)!!.use { input -> copy.outputStream().use { output ->
          val buffer = ByteArray(128 * 1024); var copied = 0L
          // The running total is checked before each write, so a stream longer than 268,435,456
          // bytes (256 MiB) throws midway and the catch below deletes the partial copy.
          while (true) { val read = input.read(buffer); if (read < 0) break; copied += read; require(copied <= 256 * 1024 * 1024) { "APK too large" }; output.write(buffer, 0, read) }
        } }
        val summary = verify(copy)
        // Set from the worker thread, and only after verify returned without throwing.
        ready = copy
        runOnUiThread {
          // The dialog is skipped when the activity is finishing, but the status text is still
          // updated.
          if (!isFinishing) {
            AlertDialog.Builder(this)
              .setTitle("Install verified update?")
              .setMessage("$summary\n\nAndroid performs the final signature check. This will not uninstall the app.")
              .setNegativeButton("Cancel") { _, _ -> copy.delete(); ready = null }
              .setPositiveButton("Continue") { _, _ -> install() }.show()
          }
          status.text = summary
        }
      } catch (e: Exception) { runOnUiThread { status.text = "Update refused: ${e.message}" }; File(cacheDir, "verified-update.apk").delete(); ready = null }
    }.start()
  }

  /**
   * Lowercase hex of the SHA-256 digest, two characters per byte, so every fingerprint is 64
   * characters long.
   */
  private fun fingerprint(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun verify(file: File): String {
    // On API 28 and later both flags are requested so that signersOf can fall back to the legacy
    // signatures field when signingInfo yields no signers.
    val flag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES or @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val incoming = packageManager.getPackageArchiveInfo(file.path, flag) ?: throw IllegalStateException("Invalid APK")
    val current = packageManager.getPackageInfo(packageName, flag)
    val currentSigners = current.signersOf() ?: throw IllegalStateException("Installed signing identity unavailable")
    val incomingSigners = incoming.signersOf() ?: throw IllegalStateException("Update signing identity unavailable")
    val currentVersion = if (Build.VERSION.SDK_INT >= 28) current.longVersionCode else @Suppress("DEPRECATION") current.versionCode.toLong()
    val incomingVersion = if (Build.VERSION.SDK_INT >= 28) incoming.longVersionCode else @Suppress("DEPRECATION") incoming.versionCode.toLong()
    // Package names, version codes and both lists of signer fingerprints go to UpdatePolicy.check;
    // any exception it throws escapes verify and refuses the update.
    UpdatePolicy.check(packageName, incoming.packageName, currentVersion, incomingVersion, currentSigners.map { fingerprint(it.toByteArray()) }, incomingSigners.map { fingerprint(it.toByteArray()) })
    // The incoming APK must carry application info and must not be debuggable
    val isReleaseBuild = incoming.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0 } == true
    require(isReleaseBuild) { "Debug builds cannot replace a release install" }
    // The digest shown covers the whole cached file, as computed by MigrationArchive.digest.
    return "Verified RivalPair ${incoming.versionName} · build $incomingVersion\nSHA-256: ${MigrationArchive.digest(file)}"
  }

  private fun PackageInfo.signersOf(): Array<Signature>? {
    // Prefers apkContentsSigners when present and non-empty, otherwise the signatures array; if
    // both are null, verify throws.
    return if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: signatures else {
      @Suppress("DEPRECATION") signatures
    }
  }

  private fun install() {
    try {
      val file = ready ?: throw IllegalStateException("Choose an update first")
      // Checked again so the file is verified at the moment of installing, not only when it was
      // picked; the summary string is discarded.
      verify(file)
      // Without the install-unknown-apps permission, the user is sent to its settings page and the
      // flow stops here; the message asks for a new pick.
      if (!packageManager.canRequestPackageInstalls()) {
        AlertDialog.Builder(this).setMessage("Allow RivalPair to request package installation, then return and choose the update again. Android will still verify and ask before installing.")
          .setPositiveButton("Open settings") { _, _ -> startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
          .setNegativeButton("Cancel", null).show(); return
      }
      // The installer reads the package through this content URI, with read permission granted for
      // this intent.
      startActivity(Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("content://com.caldaria.rivalpair.update/apk"), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) { status.text = "Update refused: ${e.message}" }
  }
}
