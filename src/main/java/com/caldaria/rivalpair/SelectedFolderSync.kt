/*
 * Serves a fixed set of remote file operations on one user-chosen Storage Access Framework tree: a
 * hashed manifest, byte-range reads, folder creation, chunked uploads and archiving. Every
 * operation goes through request, which is synchronized, finds the folder by id through tree and
 * maps the outcome to 200, 404 or 409 with a JSON body. Writes are optimistic: the caller sends
 * the signature it last saw, and it must still match before anything changes. Uploads run
 * put/start, put/chunk and put/commit in that order. They are buffered in the cache directory and
 * published by renames recorded in a journal, which recover replays on the next tree lookup.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SelectedFolderSync {
    /**
     * Metadata for one document as the provider reports it. directory is true only when the MIME
     * type is the provider's directory type. flags holds the raw bits that are tested against the
     * DocumentsContract FLAG constants.
     */
    data class Doc(
        val uri: Uri,
        val name: String,
        val directory: Boolean,
        val size: Long,
        val flags: Int,
    )
    /**
     * State of one upload in progress: folder id, target path, the destination signature the
     * client expected, the declared SHA-256 and size, and the cache file that receives chunks.
     * touched is refreshed by each accepted chunk and drives the 15-minute expiry in request.
     */
    private data class Upload(
        val root: String,
        val path: String,
        val expected: String,
        val hash: String,
        val size: Long,
        val file: File,
        var touched: Long = System.currentTimeMillis(),
    )
    /**
     * Open uploads keyed by transfer id. The map is only read or changed inside the synchronized
     * request, and put/start caps it at 16 entries.
     */
    private val uploads = HashMap<String, Upload>()
    /**
     * Rejects paths that could escape or confuse the tree walk. A path may have at most 2048
     * characters and 32 segments. Each segment must be non-blank, not "." or "..", at most 240
     * UTF-8 bytes, and free of backslashes, control characters and DEL. Because the path is split
     * on '/', a leading, trailing or doubled slash gives a blank segment, so "/a" and "a//b" both
     * fail.
     */
    private fun valid(path: String) {
        require(path.isNotBlank() && path.length <= 2048 && path.split('/').size <= 32)
        path.split('/').forEach {
            require(
                it.isNotBlank() && it != "." && it != ".." &&
                    it.toByteArray(Charsets.UTF_8).size <= 240 &&
                    it.none { character -> character == '\\' || character < ' ' || character == '\u007f' }
            ) { "Unsafe path" }
            // Staged uploads and kept versions can never be named by a client, so they cannot be
            // read, overwritten or archived through a path.
            require(!`internal`(it)) { "Reserved RivalPair filename" }
        }
    }
    /**
     * Matches the hidden names built from UUID.randomUUID(), whose string form is 36 lowercase hex
     * digits and dashes.
     */
    private fun `internal`(name: String) =
        name.matches(Regex("\\.companion-(incoming|version)-[a-f0-9-]{36}"))
    /**
     * Finds the folder record by id and refuses it if it is paused or if its persisted grant lacks
     * read or write access. recover runs before returning, so every operation through here first
     * settles any publication that a crash left half done.
     */
    private fun tree(c: Context, id: String): Uri {
        val folders = FolderSync.folders(c)
        val folder = (0 until folders.length()).map { folders.getJSONObject(it) }
            .firstOrNull { it.getString("id") == id } ?: error("Folder unavailable")
        require(!folder.optBoolean("paused")) { "Folder is paused" }
        val uri = Uri.parse(folder.getString("treeUri"))
        require(c.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }) { "Folder permission was revoked; choose it again on phone" }
        recover(c, uri, id)
        return uri
    }
    /**
     * Holds one entry per folder id: the JSON that put/commit writes just before its first rename.
     */
    private fun journal(c: Context) = c.getSharedPreferences("selected-sync-recovery", Context.MODE_PRIVATE)
    // Finishes or rolls back a publication that was interrupted after its journal entry was written.
    private fun recover(c: Context, t: Uri, id: String) {
        val store = journal(c)
        val raw = store.getString(id, null) ?: return
        val item = JSONObject(raw)
        val path = item.getString("path")
        val parentPath = path.substringBeforeLast('/', "")
        val parent = resolve(c, t, parentPath) ?: error("Recovery folder unavailable")
        val leaf = path.substringAfterLast('/')
        val siblings = children(c, t, parent)
        val backupDoc = siblings.firstOrNull { it.name == item.getString("backup") }
        val pathDoc = resolve(c, t, path)
        val pathSignature = signature(c, pathDoc)
        // A vacant destination plus a backup with the expected content means the crash came after
        // the old version was moved aside and before the new one landed, so the backup is renamed
        // back. Any other state passes only if the destination holds the old (expected) or the new
        // (hash) content. A vacant destination with no backup therefore passes only when expected
        // was "missing".
        if (pathSignature == "missing" && backupDoc != null) {
            require(signature(c, backupDoc) == item.getString("expected")) {
                "Previous version changed during recovery"
            }
            val restored = DocumentsContract.renameDocument(c.contentResolver, backupDoc.uri, leaf)
                ?: error("Could not restore previous version")
            // The name is re-queried so the check uses what the provider actually reports after
            // the rename.
            require(doc(c, t, restored).name == leaf) { "Provider could not restore original filename" }
        } else if (pathSignature != item.getString("expected") && pathSignature != item.getString("hash")) {
            require(false) { "Interrupted publication needs manual recovery; previous version is preserved" }
        }
        // The staged copy is deleted only while it still has the uploaded hash. Delete errors are
        // ignored, and the journal is cleared either way.
        siblings.firstOrNull { it.name == item.getString("incoming") }?.let { staged ->
            if (signature(c, staged) == item.getString("hash")) {
                try {
                    DocumentsContract.deleteDocument(c.contentResolver, staged.uri)
                } catch (e: Exception) {
                }
            }
        }
        // Removed only after the checks above pass, so a failed check keeps the entry and the next
        // tree call retries recovery.
        require(store.edit().remove(id).commit()) { "Could not save recovery state" }
    }
    /**
     * A missing row throws, which request turns into a 409.
     */
    internal fun doc(c: Context, tree: Uri, u: Uri): Doc = c.contentResolver.query(
        u,
        arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_FLAGS,
        ),
        null,
        null,
        null,
    ).use {
        require(it != null && it.moveToFirst()) { "Document unavailable" }
        Doc(
            u,
            it.getString(0),
            it.getString(1) == DocumentsContract.Document.MIME_TYPE_DIR,
            it.getLong(2),
            it.getInt(3),
        )
    }
    /**
     * Each child URI is built against the tree so that it stays under the tree grant. A 4097th row
     * raises an error, so callers never see more than 4096 entries.
     */
    internal fun children(c: Context, t: Uri, parent: Doc): List<Doc> {
        val result = ArrayList<Doc>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            t,
            DocumentsContract.getDocumentId(parent.uri),
        )
        c.contentResolver.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_FLAGS,
            ),
            null,
            null,
            null,
        ).use {
            require(it != null)
            while (it.moveToNext()) {
                require(result.size < 4096) {
                    "Folder exceeds 4096 items"
                }
                val u = DocumentsContract.buildDocumentUriUsingTree(t, it.getString(0))
                result += Doc(
                    u,
                    it.getString(1),
                    it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    it.getLong(3),
                    it.getInt(4),
                )
            }
        }
        return result
    }
    /**
     * Walks path from the tree root one segment at a time by exact name. It returns null at the
     * first missing segment, unless createDirs is set, in which case missing folders are created.
     * An empty path returns the root without validation. Example: for "a/b.txt" with "a" present
     * and "b.txt" absent, the result is null; with createDirs it creates a folder named "b.txt".
     */
    internal fun resolve(c: Context, t: Uri, path: String, createDirs: Boolean = false): Doc? {
        val root = DocumentsContract.buildDocumentUriUsingTree(
            t,
            DocumentsContract.getTreeDocumentId(t),
        )
        var current = doc(c, t, root)
        if (path.isEmpty()) {
            return current
        }
        valid(path)
        path.split('/').forEach { name ->
            require(current.directory) { "File/folder collision" }
            val matches = children(c, t, current).filter { it.name == name }
            // Same-named siblings make the target ambiguous, so the walk refuses rather than pick
            // one.
            require(matches.size <= 1) { "Duplicate document names" }
            val next = matches.firstOrNull()
            if (next != null) {
                current = next
                return@forEach
            }
            if (!createDirs) {
                return null
            }
            val created = DocumentsContract.createDocument(
                c.contentResolver,
                current.uri,
                DocumentsContract.Document.MIME_TYPE_DIR,
                name,
            ) ?: error("Provider cannot create folder")
            current = doc(c, t, created)
        }
        return current
    }
    /**
     * Streams the document through SHA-256 in 131,072-byte blocks. It returns the lowercase hex
     * digest and the byte count actually read; manifest reports that count instead of the
     * provider's size column.
     */
    private fun hash(c: Context, d: Doc): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        c.contentResolver.openInputStream(d.uri)!!.use { input ->
            val buffer = ByteArray(1 shl 17)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
                size += read
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } to size
    }
    /**
     * Produces the token that clients send back as expected: "missing", "directory" or a
     * 64-character hex digest, which can never equal either word.
     */
    private fun signature(c: Context, d: Doc?) = when {
        d == null -> "missing"
        d.directory -> "directory"
        else -> hash(c, d).first
    }
    fun openUri(c: Context, id: String): Uri {
        val root = tree(c, id)
        return DocumentsContract.buildDocumentUriUsingTree(
            root,
            DocumentsContract.getTreeDocumentId(root),
        )
    }
    /**
     * Any exception, including a failed require, becomes a 409 carrying the exception message. An
     * unknown operation makes the when yield null, which becomes a 404.
     */
    @Synchronized
    fun request(c: Context, operation: String, b: JSONObject): Pair<Int, JSONObject> = try {
        // Drop uploads that have been idle for 15 minutes.
        uploads.toMap().forEach { (id, upload) ->
            if (System.currentTimeMillis() - upload.touched > 15 * 60_000L) {
                // The loop runs over a copy from toMap, so removing entries from uploads does not
                // disturb it.
                upload.file.delete()
                uploads.remove(id)
            }
        }
        fun ok() = JSONObject().put("ok", true)
        when (operation) {
            "mkdir" -> {
                val root = b.getString("rootId")
                val t = tree(c, root)
                val p = b.getString("path")
                // Each missing segment is created, and an existing file anywhere on the path fails
                // the directory check.
                val d = resolve(c, t, p, true)
                require(d != null && d.directory)
                ok()
            }
            "manifest" -> {
                val root = b.getString("rootId")
                val t = tree(c, root)
                val entries = JSONArray()
                val seen = HashSet<String>()
                // Depth-first walk in name order that skips hidden companion names, .DS_Store and
                // "._" files. A directory entry is added before its contents, and every file is
                // fully hashed, so cost grows with total data size. Depth is capped at 32 and
                // entries at 4096.
                fun walk(parent: Doc, prefix: String, depth: Int) {
                    require(depth <= 32)
                    children(c, t, parent).sortedBy { it.name }.forEach {
                        if (`internal`(it.name) || it.name == ".DS_Store" || it.name.startsWith("._")) {
                            return@forEach
                        }
                        val path = if (prefix.isEmpty()) it.name else "$prefix/${it.name}"
                        valid(path)
                        // Paths that differ only by case or Unicode composition are rejected. For
                        // example, "Café" with a precomposed é and "CAFE" with a combining accent
                        // both normalize to "café".
                        val normalized = Normalizer.normalize(path, Normalizer.Form.NFC)
                            .lowercase(Locale.ROOT)
                        require(seen.add(normalized)) { "Case or Unicode filename collision" }
                        require(entries.length() < 4096)
                        if (it.directory) {
                            entries.put(
                                JSONObject()
                                    .put("path", path)
                                    .put("kind", "directory")
                                    .put("size", 0)
                            )
                            walk(it, path, depth + 1)
                        } else {
                            val (hash, size) = hash(c, it)
                            entries.put(
                                JSONObject()
                                    .put("path", path)
                                    .put("kind", "file")
                                    .put("size", size)
                                    .put("sha256", hash)
                            )
                        }
                    }
                }
                walk(resolve(c, t, "")!!, "", 0)
                ok().put("entries", entries)
            }
            "read" -> {
                val root = b.getString("rootId")
                val t = tree(c, root)
                val path = b.getString("path")
                // Returns at most 256 KiB starting at offset, together with the offset to request
                // next.
                val d = resolve(c, t, path) ?: error("File unavailable")
                require(!d.directory)
                val offset = b.getLong("offset")
                require(offset >= 0)
                val output = ByteArrayOutputStream()
                c.contentResolver.openInputStream(d.uri)!!.use { input ->
                    var left = offset
                    // skip may return 0 before the end, so reading one byte tells a stalled skip
                    // apart from end of stream. Reaching the end before offset means the file is
                    // shorter than the caller assumed.
                    while (left > 0) {
                        val skipped = input.skip(left)
                        if (skipped > 0) {
                            left -= skipped
                            continue
                        }
                        if (input.read() < 0) {
                            throw IllegalArgumentException("Source changed")
                        }
                        left -= 1
                    }
                    val buffer = ByteArray(1 shl 18)
                    var read = 0
                    // Fills the 262,144-byte buffer across short reads and stops early only at end
                    // of file. A shorter reply therefore marks the end, and an empty reply returns
                    // offset unchanged.
                    while (read < buffer.size) {
                        val count = input.read(buffer, read, buffer.size - read)
                        if (count < 0) {
                            break
                        }
                        read += count
                    }
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                ok().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("offset", offset + bytes.size)
            }
            "put/start" -> {
                val root = b.getString("rootId")
                val t = tree(c, root)
                val path = b.getString("path")
                valid(path)
                val expected = b.getString("expected")
                require(expected == "missing" || expected.matches(Regex("[0-9a-f]{64}")))
                // The destination must still match what the client last saw, and "missing"
                // requires that the path not exist. Any concurrent change forces a rescan before
                // data is sent.
                require(signature(c, resolve(c, t, path)) == expected) {
                    "Destination changed; rescan"
                }
                val hash = b.getString("sha256")
                require(hash.matches(Regex("[0-9a-f]{64}")))
                val size = b.getLong("size")
                // The declared size must leave 16,777,216 bytes of cache space free when the
                // upload starts; chunks do not recheck this.
                require(size in 0L until c.cacheDir.usableSpace - (16 shl 20))
                require(uploads.size < 16)
                val id = "selected-${UUID.randomUUID()}"
                val file = File(c.cacheDir, "$id.part")
                // createNewFile returns false if the random name already exists, and check turns
                // that into a 409.
                check(file.createNewFile())
                uploads[id] = Upload(root, path, expected, hash, size, file)
                ok().put("transferId", id)
            }
            "put/chunk" -> {
                val upload = uploads[b.getString("transferId")] ?: error("Upload expired")
                // Re-running tree confirms the folder is still available and writable before more
                // bytes are accepted.
                tree(c, upload.root)
                val data = Base64.decode(b.getString("data"), Base64.DEFAULT)
                val offset = b.getLong("offset")
                // Chunks must arrive in order with no gap or overlap. Each holds 1 to 262,144
                // bytes, starts exactly at the current file length and may not pass the declared
                // size. Example: with size 300,000 and 262,144 bytes stored, the only accepted
                // chunk is at offset 262,144 and holds at most 37,856 bytes.
                require(data.size in 1..(256 shl 10))
                require(offset == upload.file.length())
                require(offset <= upload.size - data.size)
                upload.file.appendBytes(data)
                upload.touched = System.currentTimeMillis()
                ok().put("offset", upload.file.length())
            }
            "put/commit" -> {
                val id = b.getString("transferId")
                val upload = uploads[id] ?: error("Upload expired")
                val t = tree(c, upload.root)
                // The cache file is rehashed as a whole, and both its length and its digest must
                // match what put/start declared.
                val digest = MessageDigest.getInstance("SHA-256")
                upload.file.inputStream().use { input ->
                    val buffer = ByteArray(1 shl 17)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        digest.update(buffer, 0, read)
                    }
                }
                require(upload.file.length() == upload.size &&
                    digest.digest().joinToString("") { "%02x".format(it) } == upload.hash) {
                    "Checksum mismatch"
                }
                val parent = resolve(c, t, upload.path.substringBeforeLast('/', ""), true)!!
                require((parent.flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
                    "Provider cannot create files"
                }
                val leaf = upload.path.substringAfterLast('/')
                val current = resolve(c, t, upload.path)
                require(signature(c, current) == upload.expected) { "Destination changed; rescan" }
                // Replacing a file needs rename support, because the old file is moved aside
                // rather than overwritten.
                require(current == null || (current.flags and DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0) {
                    "Provider cannot safely replace this file"
                }
                val tempName = ".companion-incoming-${UUID.randomUUID()}"
                val backupName = ".companion-version-${UUID.randomUUID()}"
                val staged = DocumentsContract.createDocument(
                    c.contentResolver,
                    parent.uri,
                    "application/octet-stream",
                    tempName,
                ) ?: error("Cannot stage file")
                // The upload is written under a temporary name, the old version is renamed aside
                // and the staged file is renamed into place; a journal entry allows recovery.
                var previous: Uri? = null
                // Tracks what the catch block may delete: first the staged file, then the renamed
                // final file. Once publication is verified it is null, and nothing is deleted.
                var published: Uri? = staged
                try {
                    c.contentResolver.openOutputStream(staged, "w")!!.use { output ->
                        upload.file.inputStream().use { it.copyTo(output, 1 shl 17) }
                    }
                    val stagedDoc = doc(c, t, staged)
                    require((stagedDoc.flags and DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0) {
                        "Provider cannot safely publish files"
                    }
                    // Reading back through the provider confirms it stored exactly the uploaded
                    // bytes before the destination is touched.
                    require(hash(c, stagedDoc).first == upload.hash) { "Provider verification failed" }
                    val beforePublish = resolve(c, t, upload.path)
                    require(signature(c, beforePublish) == upload.expected) {
                        "Destination changed before publication"
                    }
                    // Committed synchronously before the first rename, so after a crash from here
                    // on recover has what it needs. Keyed by folder id, so one publication per
                    // folder is tracked.
                    require(journal(c).edit().putString(
                        upload.root,
                        JSONObject().put("path", upload.path)
                            .put("expected", upload.expected)
                            .put("hash", upload.hash)
                            .put("incoming", tempName)
                            .put("backup", backupName)
                            .toString(),
                    ).commit()) { "Cannot save recovery journal" }
                    // The old version is renamed aside and kept even after success. It stays under
                    // its hidden backup name, which manifest skips.
                    if (beforePublish != null) {
                        previous = DocumentsContract.renameDocument(
                            c.contentResolver,
                            beforePublish.uri,
                            backupName,
                        ) ?: error("Cannot preserve previous version")
                        require(hash(c, doc(c, t, previous)).first == upload.expected) {
                            "Destination changed during publication"
                        }
                    }
                    // The path must be vacant once the old file is aside. If another app created
                    // it meanwhile, the staged file is not renamed over it.
                    require(resolve(c, t, upload.path) == null) {
                        "Another app created the destination"
                    }
                    val final = DocumentsContract.renameDocument(c.contentResolver, staged, leaf)
                        ?: error("Provider rename failed")
                    published = final
                    require(doc(c, t, final).name == leaf) { "Provider changed the destination name" }
                    require(hash(c, doc(c, t, final)).first == upload.hash) {
                        "Published content mismatch"
                    }
                    // Clearing published here keeps the catch block from deleting the published
                    // file if the journal removal fails.
                    published = null
                    require(journal(c).edit().remove(upload.root).commit())
                    upload.file.delete()
                    uploads.remove(id)
                    FolderSync.version++
                    ok()
                } catch (error: Exception) {
                    // Only a document that still has the temporary name and the uploaded hash is
                    // deleted, so a file already renamed to leaf stays.
                    published?.let { candidate ->
                        try {
                            val candidateDoc = doc(c, t, candidate)
                            if (candidateDoc.name == tempName && hash(c, candidateDoc).first == upload.hash) {
                                DocumentsContract.deleteDocument(c.contentResolver, candidate)
                            }
                        } catch (e: Exception) {
                        }
                    }
                    // The backup is restored only into a vacant path, so it never displaces
                    // whatever now holds the name. Cleanup errors are swallowed and the original
                    // exception is rethrown. The upload stays registered, and a written journal
                    // entry is settled by recover on the next call.
                    if (previous != null && resolve(c, t, upload.path) == null) {
                        try {
                            DocumentsContract.renameDocument(c.contentResolver, previous, leaf)
                        } catch (e: Exception) {
                        }
                    }
                    throw error
                }
            }
            "put/cancel" -> {
                // Succeeds even for an unknown or expired id, and never touches the folder.
                uploads.remove(b.getString("transferId"))?.file?.delete()
                ok()
            }
            "archive" -> {
                val root = b.getString("rootId")
                val t = tree(c, root)
                val path = b.getString("path")
                val current = resolve(c, t, path) ?: error("Already missing; rescan")
                val expected = b.getString("expected")
                // Archiving is a soft delete: the item is renamed to a hidden version name and
                // left in place. "missing" is not an accepted expected value.
                require(expected == "directory" || expected.matches(Regex("[0-9a-f]{64}")))
                require(signature(c, current) == expected) { "Destination changed; rescan" }
                if (current.directory) {
                    // A folder qualifies only if it holds nothing but the names that manifest
                    // skips.
                    require(children(c, t, current).all {
                        `internal`(it.name) || it.name == ".DS_Store" || it.name.startsWith("._")
                    }) {
                        "Folder is not empty; rescan"
                    }
                }
                require((current.flags and DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0) {
                    "Provider cannot archive safely"
                }
                val trash = DocumentsContract.renameDocument(
                    c.contentResolver,
                    current.uri,
                    ".companion-version-${UUID.randomUUID()}",
                ) ?: error("Provider cannot preserve deleted item")
                val trashDoc = doc(c, t, trash)
                // The renamed item is checked again because content could change before the
                // rename. On mismatch it is renamed back only if the original path is still
                // vacant, and the call fails either way.
                if (signature(c, trashDoc) != expected ||
                    (trashDoc.directory && children(c, t, trashDoc).any {
                        !`internal`(it.name) && it.name != ".DS_Store" && !it.name.startsWith("._")
                    })
                ) {
                    if (resolve(c, t, path) == null) {
                        DocumentsContract.renameDocument(c.contentResolver, trash, path.substringAfterLast('/'))
                    }
                    error("Destination changed while archiving")
                }
                FolderSync.version++
                ok().put("archived", true)
            }
            else -> null
        }?.let { 200 to it } ?: (404 to JSONObject().put("error", "Unsupported selected-folder operation"))
    } catch (error: Exception) {
        // If an exception has no message, a generic text is sent instead.
        409 to JSONObject().put("error", error.message ?: "Selected folder unavailable")
    }
}
