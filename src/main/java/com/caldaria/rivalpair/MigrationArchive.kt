/*
 * Packs labeled folder trees into a zip archive with a binary manifest that records each entry's
 * path, size, SHA-256 and directory flag, and validates and unpacks such archives. create walks
 * each root in name order, zipping each file and re-hashing it after the copy. verifySources walks
 * the same roots again and compares the result with the entries create returned. inspect checks
 * the manifest against the zip's real entry names, sizes and hashes without writing anything, and
 * extract runs inspect before it writes into a fresh destination.
 */
package com.caldaria.rivalpair

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object MigrationArchive {
    /**
     * Directories carry size 0 and an empty sha, and a path never ends in a slash; the slash is
     * added only to zip entry names.
     */
    data class Entry(val path: String, val size: Long, val sha: String, val directory: Boolean)

    fun digest(file: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val b = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(b); if (read < 0) break
                d.update(b, 0, read)
            }
        }
        /**
         * Each byte becomes two lowercase hex digits, so the result has 64 characters, the form
         * that inspect's regex requires.
         */
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A trailing slash is stripped first, so "files/a/" counts as two segments. "files/a/b.txt"
     * passes, "files" fails with one segment, and "files/../x" fails on "..". The first segment
     * must be one of the four labels.
     */
    fun safe(path: String): Boolean {
        val parts = path.removeSuffix("/").split('/')
        return path.length <= 4096 && parts.size in 2..66 && parts[0] in listOf("files", "external", "preferences", "identity") && parts.all { part -> part.isNotEmpty() && part != "." && part != ".." && part.toByteArray(Charsets.UTF_8).size <= 255 && part.none { it == '\\' || it.code < 32 || it.code == 127 } }
    }

    fun create(output: File, roots: Map<String, File>): List<Entry> {
        val entries = ArrayList<Entry>()
        val seen = HashSet<String>()
        // add validates a source, writes its entry, then recurses into children sorted by name, so
        // the entry order depends only on the names.
        fun add(zip: ZipOutputStream, root: File, relative: String) {
            require(safe(relative) && !Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.isFile)) { "Unsupported source: $relative" }
            // Normalized, lowercased key so names differing only in case or Unicode form are rejected
            val collisionKey = java.text.Normalizer.normalize(relative, java.text.Normalizer.Form.NFC).lowercase()
            require(entries.size < 100_000 && seen.add(collisionKey)) { "Too many files or colliding names" }
            val expectedSize = if (root.isDirectory) 0L else root.length()
            // This hash is taken before the copy and compared again afterwards, which catches a
            // file changed while it was being zipped.
            val expectedSha = if (root.isDirectory) "" else digest(root)
            zip.putNextEntry(ZipEntry(relative + if (root.isDirectory) "/" else "")); if (root.isFile) root.inputStream().use { it.copyTo(zip, 128 * 1024) }; zip.closeEntry()
            require(!root.isFile || (root.length() == expectedSize && digest(root) == expectedSha)) { "Source changed; export again" }; entries.add(Entry(relative, expectedSize, expectedSha, root.isDirectory))
            // An unreadable nested folder aborts the export, while an unreadable root on the next
            // lines is skipped silently.
            if (root.isDirectory) root.listFiles()?.sortedBy { it.name }?.forEach { add(zip, it, "$relative/${it.name}") } ?: error("Cannot read folder")
        }
        ZipOutputStream(output.outputStream().buffered()).use { zip ->
            roots.forEach { (label, root) -> root.listFiles()?.sortedBy { it.name }?.forEach { add(zip, it, "$label/${it.name}") } }
            // The manifest is written last, after all entries are known: version 1, the count,
            // then four fields per entry. writeUTF allows 65535 encoded bytes, which a
            // 4096-character path cannot exceed.
            zip.putNextEntry(ZipEntry("manifest.bin")); DataOutputStream(zip).apply { writeInt(1); writeInt(entries.size); entries.forEach { writeUTF(it.path); writeLong(it.size); writeUTF(it.sha); writeBoolean(it.directory) }; flush() }; zip.closeEntry()
        }
        return entries
    }

    fun verifySources(roots: Map<String, File>, expected: List<Entry>) {
        // visit builds the same Entry values as add but writes nothing, so its list equals
        // create's list only when the sources are unchanged.
        fun visit(root: File, path: String, list: ArrayList<Entry>) { require(safe(path) && !Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.isFile)) { "Source changed" }; list += Entry(path, if (root.isDirectory) 0 else root.length(), if (root.isDirectory) "" else digest(root), root.isDirectory); require(list.size <= 100_000); if (root.isDirectory) (root.listFiles()?.sortedBy { it.name } ?: error("Cannot read source")).forEach { visit(it, "$path/${it.name}", list) } }
        val current = ArrayList<Entry>(); roots.forEach { (label, root) -> root.listFiles()?.sortedBy { it.name }?.forEach { visit(it, "$label/${it.name}", current) } }
        // Both lists are sorted by path and compared with data-class equality, so every field of
        // every entry must match.
        require(current.sortedBy { it.path } == expected.sortedBy { it.path }) { "Source files changed during export; create a fresh backup before migrating" }
    }

    fun inspect(file: File, maxBytes: Long): List<Entry> = ZipFile(file).use { zip ->
        val names = zip.entries().toList(); require(names.size <= 100_001 && names.count { it.name == "manifest.bin" } == 1) { "Invalid archive" }
        // An unknown size of -1 is rejected, and 8 bytes is the smallest manifest: the version and
        // the count.
        val manifestEntry = zip.getEntry("manifest.bin"); require(manifestEntry.size in 8..33_554_432) { "Invalid manifest size" }
        val declared = ArrayList<Entry>(); val seen = HashSet<String>()
        DataInputStream(zip.getInputStream(manifestEntry)).use { data ->
            require(data.readInt() == 1); val count = data.readInt(); require(count in 0..100_000)
            var declaredBytes = 0L
            // Math.addExact throws on overflow, and the running total fails as soon as it passes
            // maxBytes.
            repeat(count) { val path = data.readUTF(); val size = data.readLong(); val sha = data.readUTF(); val dir = data.readBoolean(); require(safe(path) && seen.add(java.text.Normalizer.normalize(path, java.text.Normalizer.Form.NFC).lowercase()) && size >= 0 && (if (dir) size == 0L && sha.isEmpty() else sha.matches(Regex("[a-f0-9]{64}")))) { "Invalid manifest entry" }; declaredBytes = Math.addExact(declaredBytes, size); require(declaredBytes <= maxBytes) { "Not enough restore space" }; declared += Entry(path, size, sha, dir) }
            require(data.read() == -1)
        }
        // The equal count and the equal name sets together rule out both extra zip entries and
        // duplicate names.
        val required = declared.map { it.path + if (it.directory) "/" else "" }.toSet() + "manifest.bin"; require(names.size == required.size && names.map { it.name }.toSet() == required) { "Unlisted or duplicate archive entry" }
        declared.forEach { entry ->
            val zipped = zip.getEntry(entry.path + if (entry.directory) "/" else ""); require(zipped.isDirectory == entry.directory && zipped.size == entry.size) { "Size mismatch" }
            if (!entry.directory) {
                val sha256 = MessageDigest.getInstance("SHA-256"); var read = 0L
                zip.getInputStream(zipped).use { input ->
                    val b = ByteArray(128 * 1024)
                    while (true) {
                        val n = input.read(b); if (n < 0) break
                        // Reading stops with an error once more bytes than declared arrive, which
                        // bounds the work done on an inflated entry.
                        read += n; require(read <= entry.size); sha256.update(b, 0, n)
                    }
                }
                val digest = sha256.digest().joinToString("") { "%02x".format(it) }; require(read == entry.size && digest == entry.sha) { "Checksum mismatch" }
            }
        }
        declared
    }

    fun extract(file: File, destination: File, maxBytes: Long): List<Entry> {
        // The whole archive is validated before the destination is created, and the destination
        // must not already exist.
        require(!destination.exists()); val validated = inspect(file, maxBytes); check(destination.mkdirs())
        try {
            // The canonical-path prefix check keeps every target inside the destination, and each
            // written file is hashed again.
            ZipFile(file).use { zip -> validated.forEach { entry -> val target = File(destination, entry.path); require(target.canonicalPath.startsWith(destination.canonicalPath + File.separator)); if (entry.directory) check(target.mkdirs() || target.isDirectory) else { target.parentFile!!.mkdirs(); zip.getInputStream(zip.getEntry(entry.path)).use { input -> FileOutputStream(target).use { input.copyTo(it, 128 * 1024) } }; require(digest(target) == entry.sha) } } }
        } catch (error: Exception) {
            // Any failure removes the partial output before the error is rethrown.
            destination.deleteRecursively(); throw error
        }
        return validated
    }
}
