/*
 * Keeps app-owned sync folders under the external files directory and serves a JSON request
 * protocol over them, answering each call with an HTTP-style status and body. Folder entries live
 * in a JSON settings file that each operation rereads, and requests naming a folder with a stored
 * tree URI are forwarded to SelectedFolderSync. Writes follow a compare-and-swap pattern: a client
 * obtains a signature (missing, directory or SHA-256 hex), sends it back as the expected value,
 * and the destination is checked again before any change. Uploads run put/start, then put/chunk in
 * offset order, then put/commit or put/cancel, with pending state in a map touched only under the
 * object's lock.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Normalizer
import java.util.HashSet
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object FolderSync {
    /**
     * Incremented after each successful mutating request and each new tree selection, so a reader
     * can compare values to notice that settings or folder contents changed.
     */
    @Volatile var version = 0
    /**
     * Pending upload: the root and path it targets, the destination signature seen at start, the
     * declared hash and size, and the partial file; touched drives the 15-minute expiry.
     */
    private data class Upload(val root: String, val path: String, val expected: String,
                              val sha: String, val size: Long, val file: File,
                              var touched: Long = System.currentTimeMillis())
    private val uploads = HashMap<String, Upload>()

    /**
     * Refuses a symbolic link here and returns the canonical form, so the containment test in
     * child compares resolved paths.
     */
    private fun base(c: Context) = File(c.getExternalFilesDir(null), "Synced").also {
        it.mkdirs()
        require(!Files.isSymbolicLink(it.toPath()))
    }.canonicalFile
    private fun settings(c: Context) = File(c.filesDir, "sync-folders.json")
    /**
     * A missing or unparsable settings file yields an empty list rather than an error.
     */
    fun folders(c: Context) = try { JSONArray(settings(c).readText()) } catch (e: Exception) { JSONArray() }

    @Synchronized fun selectTree(c: Context, uri: Uri) {
        val folders = folders(c)
        // Selecting the same tree URI again changes nothing, so no duplicate entry or version bump
        // occurs.
        if ((0 until folders.length()).any { folders.getJSONObject(it).optString("treeUri") == uri.toString() }) return
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
            DocumentsContract.getTreeDocumentId(uri))
        // Kept when the provider returns no cursor or no row.
        var name = "Selected folder"
        c.contentResolver.query(documentUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null)?.use { cursor -> if (cursor.moveToFirst()) name = cursor.getString(0) }
        folders.put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("paused", false).put("treeUri", uri.toString()))
        save(c, folders)
        version++
        SyncWake.watchTree(uri)
        SyncWake.changed()
    }
    fun isSelected(c: Context, id: String) =
        folders(c).let { folders ->
            (0 until folders.length()).any {
                // Only entries storing a treeUri count as selected; entries made by create have
                // none.
                folders.getJSONObject(it).getString("id") == id && folders.getJSONObject(it).has("treeUri")
            }
        }
    private fun save(c: Context, a: JSONArray) {
        // Writing to a separate file first means a failed write leaves the previous settings file
        // untouched.
        val temporary = File(c.filesDir, "sync-folders.tmp")
        temporary.writeText(a.toString())
        Files.move(temporary.toPath(), settings(c).toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun name(s: String): String {
        // Rejects blank names, dot entries, names over 240 bytes in the default encoding, and any
        // slash, backslash or control character.
        require(s.isNotBlank() && s != "." && s != ".." && s.toByteArray().size <= 240 &&
            s.none { it == '/' || it == '\\' || it.code < 32 || it.code == 127 }) { "Unsupported name" }; return s
    }
    internal fun path(s: String): String {
        // Every segment must pass name, so a leading, trailing or doubled slash yields a blank
        // segment and fails.
        require(s.length <= 2048 && s.split('/').size <= 32); s.split('/').forEach(::name); return s
    }
    fun localPath(c: Context, id: String, p: String = ""): File {
        // The id must be a 36-character hex-and-hyphen string listed in settings before its
        // directory is touched; an empty path returns the root.
        require(id.matches(Regex("[0-9a-f-]{36}"))); val folders = folders(c)
        require((0 until folders.length()).any { folders.getJSONObject(it).getString("id") == id })
        val root = File(base(c), id); require(root.isDirectory && !Files.isSymbolicLink(root.toPath()))
        return if (p.isEmpty()) root.canonicalFile else child(root.canonicalFile, p)
    }
    fun localSignature(c: Context, id: String, p: String) = signature(localPath(c, id, p))

    /** Writes a UTF-8 text file through the put/start, put/chunk and put/commit requests. */
    fun saveText(c: Context, id: String, p: String, expected: String, text: String) {
        // The cap equals the largest chunk put/chunk accepts, so the whole text fits one chunk at
        // offset 0.
        val data = text.toByteArray(); require(data.size <= 262_144) { "Use a text file smaller than 256 KiB" }
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }
        // Going through request keeps the routing for selected folders; non-200 answers become
        // exceptions via the require checks.
        val start = request(c, "put/start", JSONObject().put("rootId", id).put("path", p)
            .put("expected", expected).put("sha256", sha).put("size", data.size))
        val transfer = start.second
        require(start.first == 200) { transfer.optString("error") }
        val transId = transfer.getString("transferId")
        try {
            // Empty text skips the chunk step because put/chunk rejects zero-length data; commit
            // then accepts the empty part since size and hash still match.
            if (data.isNotEmpty()) {
                val chunk = request(c, "put/chunk", JSONObject().put("transferId", transId)
                    .put("offset", 0).put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
                require(chunk.first == 200) { chunk.second.optString("error") }
            }
            val commit = request(c, "put/commit", JSONObject().put("transferId", transId))
            require(commit.first == 200) { commit.second.optString("error") }
        } catch (failure: Exception) {
            // Cancels the transfer so it does not wait for expiry, ignores that reply, and
            // rethrows the original error.
            request(c, "put/cancel", JSONObject().put("transferId", transId)); throw failure
        }
    }
    private fun root(c: Context, id: String, writing: Boolean = false) =
        folders(c).let { folders ->
            require((0 until folders.length()).any {
                folders.getJSONObject(it).getString("id") == id &&
                    !folders.getJSONObject(it).optBoolean("paused")
            }) { "Folder is paused or unavailable" }
            localPath(c, id)
        }
    private fun child(root: File, p: String): File {
        path(p); var f = root
        // Each prefix is tested as the path is built, so a link anywhere along the way is refused
        // rather than followed.
        p.split('/').forEach { f = File(f, it); require(!Files.isSymbolicLink(f.toPath())) { "Symbolic links are not synced" } }
        // The result must lie strictly below the root: for root /x/id, /x/id/a passes but /x/id2/a
        // fails because the separator is required after the prefix.
        require(f.canonicalPath.startsWith(root.path + File.separator)); return f
    }
    /**
     * Streams in 128 KiB blocks and returns lowercase hex, the format the regex checks elsewhere
     * expect.
     */
    private fun hash(f: File): String = MessageDigest.getInstance("SHA-256").let { d ->
        f.inputStream().use { input -> val b = ByteArray(131_072); while (true) { val n = input.read(b); if (n < 0) break; d.update(b, 0, n) } }
        d.digest().joinToString("") { "%02x".format(it) }
    }

    /** Destination state compared against the expected value before a write. */
    private fun signature(f: File): String =
        when {
            // Anything that exists but is neither a file nor a directory fails instead of getting
            // a signature.
            !f.exists() -> "missing"; f.isDirectory -> "directory"; f.isFile -> hash(f)
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    @Synchronized fun pause(c: Context, id: String, paused: Boolean) { val a = folders(c); for (i in 0 until a.length()) if (a.getJSONObject(i).getString("id") == id) a.getJSONObject(i).put("paused", paused); save(c, a) }
    @Synchronized fun request(c: Context, operation: String, b: JSONObject): Pair<Int, JSONObject> {
        // Folders chosen through the system tree picker are handled by SelectedFolderSync.
        if (b.has("rootId") && isSelected(c, b.optString("rootId")) &&
            operation != "pause") return SelectedFolderSync.request(c, operation, b)
        // Transfer ids issued here are bare UUIDs, so only ids carrying this prefix are forwarded.
        if (b.optString("transferId").startsWith("selected-"))
            return SelectedFolderSync.request(c, operation, b)
        return try {
            // Iterates over a copy so entries can be removed mid-loop; 15 minutes is 900,000 ms
            // since start or the last chunk.
            uploads.toMap().forEach { (id, upload) ->
                if (System.currentTimeMillis() - upload.touched > 15 * 60_000L) { upload.file.delete(); uploads.remove(id) }
            }
            val result = when (operation) {
            "list" -> requestOk().put("folders", folders(c).also { all ->
                for (i in 0 until all.length()) {
                    val folder = all.getJSONObject(i)
                    // The array was freshly read, so dropping treeUri only hides it from the
                    // response.
                    folder.put("selected", folder.has("treeUri")); folder.remove("treeUri")
                }
            })
            "create" -> name(b.getString("name")).let { n ->
                val id = UUID.randomUUID().toString(); check(File(base(c), id).mkdirs())
                // Replies with the new folder entry itself rather than an ok flag.
                folders(c).also { it.put(JSONObject().put("id", id).put("name", n).put("paused", false)); save(c, it) }
                    .let { it.getJSONObject(it.length() - 1) }
            }
            "pause" -> requestOk().also {
                // Routing keeps pause here even for selected folders, so their flag lives in the
                // same settings file.
                pause(c, b.getString("rootId"), b.getBoolean("paused"))
            }
            "mkdir" -> root(c, b.getString("rootId"), true).let { r -> child(r, b.getString("path")).let {
                // An existing file is a conflict; an existing directory succeeds unchanged, and
                // missing parents are created.
                require(!it.exists() || it.isDirectory) { "File/folder conflict" }; if (!it.isDirectory) check(it.mkdirs())
            }; requestOk() }
            "archive" -> root(c, b.getString("rootId"), true).let { root ->
                // The entry is moved into SyncHistory instead of being deleted.
                val rootId = b.getString("rootId"); val relative = path(b.getString("path"))
                val source = child(root, relative); val expected = b.getString("expected")
                // The caller must name the current state, a directory or a file hash; a mismatch
                // means its view is stale.
                require(expected == "directory" || expected.matches(Regex("[0-9a-f]{64}"))); require(signature(source) == expected) { "Destination changed; rescan" }
                // A directory counts as empty when it holds only .DS_Store or "._" entries, the
                // same names walk skips; an unreadable listing counts as not empty.
                if (source.isDirectory) require(source.listFiles()?.all { it.name == ".DS_Store" || it.name.startsWith("._") } == true) { "Folder is not empty; rescan" }
                // A random subfolder per archive keeps repeated archives of one path from
                // colliding.
                val target = File(c.getExternalFilesDir(null), "SyncHistory/$rootId/${UUID.randomUUID()}/$relative")
                target.parentFile!!.mkdirs(); Files.move(source.toPath(), target.toPath())
                // On mismatch the check's message block runs first, moving the entry back if the
                // original path is still free, then the exception is thrown.
                check(signature(target) == expected && (!target.isDirectory || target.listFiles()?.all { it.name == ".DS_Store" || it.name.startsWith("._") } != false)) {
                    if (!source.exists()) Files.move(target.toPath(), source.toPath())
                    "Destination changed while archiving"
                }
                requestOk().put("archived", true)
            }
            "manifest" -> root(c, b.getString("rootId")).let { r ->
                val entries = JSONArray(); walk(r, entries, HashSet(), r, "", 0); requestOk().put("entries", entries)
            }
            "read" -> root(c, b.getString("rootId")).let { r -> val f = child(r, b.getString("path"))
                // Offset may equal the length; then zero bytes come back with an unchanged offset,
                // marking the end.
                require(f.isFile); val offset = b.getLong("offset"); require(offset in 0..f.length())
                // A 300,000-byte file reads as 262,144 bytes from offset 0, then 37,856 bytes from
                // 262,144, returning next offset 300,000.
                val length = minOf<Long>(262_144, f.length() - offset).toInt(); val data = ByteArray(length)
                RandomAccessFile(f, "r").use { it.seek(offset); it.readFully(data) }
                requestOk().put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("offset", offset + length) }
            "put/start" -> {
                val id = b.getString("rootId"); val r = root(c, id, true)
                val p = b.getString("path"); path(p); val expected = b.getString("expected")
                // An upload may only create a missing file or replace a file whose hash the client
                // knows.
                require(expected == "missing" || expected.matches(Regex("[0-9a-f]{64}")))
                require(signature(child(r, p)) == expected) { "Destination changed; rescan before syncing" }
                val sha = b.getString("sha256"); require(sha.matches(Regex("[0-9a-f]{64}"))); val size = b.getLong("size")
                // Keeps a 16 MiB margin: with 100 MiB usable, the size must be below 84 MiB.
                require(size >= 0 && size < r.usableSpace - 16L * 1024 * 1024) { "Insufficient phone space" }
                require(uploads.size < 16) { "Too many pending uploads" }
                val t = UUID.randomUUID().toString(); val temp = File(c.cacheDir, "sync-$t.part")
                check(temp.createNewFile()); uploads[t] = Upload(id, p, expected, sha, size, temp)
                requestOk().put("transferId", t)
            }
            "put/chunk" -> {
                val u = uploads[b.getString("transferId")] ?: throw IllegalStateException("Upload expired")
                root(c, u.root, true); val data = Base64.decode(b.getString("data"), Base64.DEFAULT)
                // Chunks must arrive in order, each starting at the bytes received so far and not
                // passing the declared size; for size 300,000 a 37,856-byte chunk at 262,144 ends
                // exactly at the limit.
                val offset = b.getLong("offset"); require(data.size in 1..262_144 && offset == u.file.length() && offset <= u.size - data.size) { "Unexpected upload offset" }; u.file.appendBytes(data); u.touched = System.currentTimeMillis()
                requestOk().put("offset", u.file.length())
            }
            "put/cancel" -> {
                // Unknown or expired ids still answer ok.
                uploads.remove(b.getString("transferId"))?.file?.delete(); requestOk()
            }
            "put/commit" -> {
                val t = b.getString("transferId"); val u = uploads[t] ?: throw IllegalStateException("Upload expired")
                // The assembled part must match the declared size and hash before the destination
                // is examined.
                val r = root(c, u.root, true); require(u.file.length() == u.size && u.sha == hash(u.file)) { "Incomplete or changed source" }
                val target = child(r, u.path); require(signature(target) == u.expected) { "Destination changed; rescan before syncing" }
                target.parentFile?.mkdirs()
                // Running child again after creating parents applies the link and containment
                // checks to the directories that now exist.
                val target2 = child(r, u.path)
                val staging = File(c.getExternalFilesDir(null), "SyncStaging/${UUID.randomUUID()}").apply { parentFile?.mkdirs() }
                u.file.copyTo(staging); require(hash(staging) == u.sha); var backup: File? = null
                // If publishing fails and the destination is left empty, the backup is moved back;
                // the staging file is always deleted.
                try {
                    // Rechecked because the destination may have changed while the copy was made.
                    require(signature(target2) == u.expected) { "Destination changed before publication" }
                    // An existing destination moves into SyncHistory, and if its hash no longer
                    // equals the expected value it is moved back and the commit fails.
                    if (target2.exists()) { backup = File(c.getExternalFilesDir(null), "SyncHistory/${u.root}/${UUID.randomUUID()}/${u.path}").apply { parentFile?.mkdirs() }
                        Files.move(target2.toPath(), backup.toPath()); check(hash(backup) == u.expected) { Files.move(backup.toPath(), target2.toPath()); "Destination changed while publishing" } }
                    // Only a successful publish drops the transfer; otherwise it remains until
                    // cancel or expiry.
                    Files.move(staging.toPath(), target2.toPath()); u.file.delete(); uploads.remove(t); requestOk()
                } catch (e: Exception) { if (backup != null && backup.exists() && !target2.exists()) Files.move(backup.toPath(), target2.toPath()); throw e } finally { staging.delete() }
            }
            else -> return Pair(404, JSONObject().put("error", "Unknown sync endpoint"))
        }
        // Only these operations bump version, and only on success; reads, failures and 404 answers
        // leave it unchanged.
        if (operation in listOf("create", "pause", "mkdir", "put/commit", "archive")) version++; Pair(200, result)
        } catch (exception: Exception) {
            // Every exception, including failed require checks, becomes a 409 carrying its
            // message.
            Pair(409, JSONObject().put("error", exception.message ?: "Folder sync failed"))
        }
    }
    private fun requestOk() = JSONObject().put("ok", true)
    private fun walk(root: File, out: JSONArray, seen: MutableSet<String>, d: File, rel: String, depth: Int) {
        // An unreadable folder aborts the whole manifest; sorting by name keeps entry order stable
        // between scans.
        require(depth <= 32); (d.listFiles() ?: throw IOException("Cannot read folder")).sortedBy { it.name }.forEach { f ->
            if (f.name == ".DS_Store" || f.name.startsWith("._")) return@forEach
            // Called only for its checks, so a link or a name path rejects aborts the scan.
            val p = if (rel.isEmpty()) f.name else "$rel/${f.name}"; child(root, p)
            require(out.length() < 4096) { "Folder exceeds 4096 items" }
            // Paths compare after NFC normalization and lowercasing, so "Readme.txt" beside
            // "README.txt" fails instead of listing twice.
            require(seen.add(Normalizer.normalize(p, Normalizer.Form.NFC).lowercase())) { "Names collide on Mac" }
            when { f.isDirectory -> { out.put(JSONObject().put("path", p).put("kind", "directory").put("size", 0)); walk(root, out, seen, f, p, depth + 1) }
                // A length change between the reads before and after hashing means the file was
                // written during the scan, so the manifest is refused.
                f.isFile -> { val before = f.length(); val sha = hash(f); require(before == f.length()) { "File changed during scan" }; out.put(JSONObject().put("path", p).put("kind", "file").put("size", before).put("sha256", sha)) }
                else -> throw IllegalArgumentException("Failed requirement.") }
        }
    }
}
