/*
 * Replaces a list of target files or folders with staged copies so that a crash at any point can
 * be finished or undone. commit copies each source into a "new" sibling, then writes an
 * uncommitted journal. It moves each target aside to an "old" sibling and the new copy into place,
 * applies metadata, marks the journal committed, and calls recover to clean up. recover rolls back
 * an uncommitted plan, or keeps a committed one, and then removes the siblings and the journal.
 * The journal's presence is the only pending state, so recover must run before another commit.
 */
package com.caldaria.rivalpair

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class MigrationSwap(private val journal: File, private val targets: List<File>) {
    /**
     * existed holds, per target, whether it was present before the swap, so rollback can delete
     * targets the swap created.
     */
    private data class Plan(val id: String, val committed: Boolean, val existed: List<Boolean>)
    // Staged ("new") and displaced ("old") copies live next to each target, tagged with the plan id.
    private fun sibling(target: File, id: String, kind: String) = File(target.parentFile, "${target.name}.rivalpair-$kind-$id")
    // Journal format: version 1, plan id, committed flag, count, then one "existed" flag per target.
    private fun write(plan: Plan) {
        journal.parentFile!!.mkdirs()
        /**
         * Writing to a temporary file, syncing it and moving it atomically means a crash leaves
         * either the previous journal or the complete new one.
         */
        val temporary = File("${journal.path}.tmp")
        FileOutputStream(temporary).use {
            val stream = DataOutputStream(it)
            stream.writeInt(1); stream.writeUTF(plan.id); stream.writeBoolean(plan.committed); stream.writeInt(plan.existed.size)
            plan.existed.forEach(stream::writeBoolean); stream.flush(); it.fd.sync()
        }
        Files.move(temporary.toPath(), journal.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
    private fun read() = DataInputStream(journal.inputStream()).use { stream ->
        require(stream.readInt() == 1); val id = stream.readUTF(); UUID.fromString(id); val committed = stream.readBoolean()
        // A journal written for a different number of targets is rejected rather than misapplied.
        require(stream.readInt() == targets.size)
        // Trailing bytes after the last flag are also treated as corruption.
        val existed = targets.map { stream.readBoolean() }; require(stream.read() == -1); Plan(id, committed, existed) }
    private fun copy(source: File, target: File) {
        require(!Files.isSymbolicLink(source.toPath())) { "Symbolic links cannot be restored" }
        // mkdirs must create the folder, so a leftover staged folder makes the copy fail instead
        // of merging into it.
        if (source.isDirectory) { check(target.mkdirs()); source.listFiles()?.forEach { copy(it, File(target, it.name)) } ?: throw IllegalStateException("Cannot read staging folder"); return }
        require(source.isFile); source.copyTo(target); FileOutputStream(target, true).use { it.fd.sync() }
    }
    fun pending() = journal.exists()
    fun recover(rollbackMetadata: () -> Unit) {
        if (!journal.exists()) return
        val plan = read()
        if (!plan.committed) {
            rollbackMetadata()
            targets.forEachIndexed { index, target ->
                val old = sibling(target, plan.id, "old"); val new = sibling(target, plan.id, "new")
                // If an old copy exists, the target was moved aside, so whatever is now at the
                // target is discarded and the old copy restored. For a target that was absent
                // before, with no "new" copy left, the target present is the moved-in copy, so it
                // is deleted.
                if (old.exists()) { if (target.exists()) check(target.deleteRecursively()); Files.move(old.toPath(), target.toPath()) }
                else if (!plan.existed[index] && !new.exists() && target.exists()) check(target.deleteRecursively())
            }
        }
        // The journal is deleted only after the siblings, so a crash during cleanup simply repeats
        // recovery.
        targets.forEach { target -> listOf("new", "old").forEach { kind -> val file = sibling(target, plan.id, kind); if (file.exists()) check(file.deleteRecursively()) } }
        check(journal.delete())
    }
    fun commit(sources: List<File>, applyMetadata: () -> Unit, rollbackMetadata: () -> Unit, afterStep: (Int) -> Unit = {}) {
        require(sources.size == targets.size && !journal.exists())
        val plan = Plan(UUID.randomUUID().toString(), false, targets.map(File::exists))
        try {
            // Staging happens before any journal exists, so a failure here only needs the "new"
            // copies removed.
            targets.forEachIndexed { index, target -> require(!Files.isSymbolicLink(target.toPath())); copy(sources[index], sibling(target, plan.id, "new")) }
            write(plan)
            var step = 0
            targets.forEach { target ->
                if (target.exists()) Files.move(target.toPath(), sibling(target, plan.id, "old").toPath())
                // afterStep receives 1 to 2n for the moves, then 2n+1 after metadata and 2n+2
                // after the commit mark; with two targets that is 1 to 4, 5 and 6.
                afterStep(++step)
                Files.move(sibling(target, plan.id, "new").toPath(), target.toPath())
                afterStep(++step)
            }
            applyMetadata(); afterStep(++step)
            // Once this committed journal is durable, recovery keeps the new files and only cleans
            // up.
            write(plan.copy(committed = true)); afterStep(++step)
            recover(rollbackMetadata)
        } catch (error: Exception) {
            if (!journal.exists()) targets.forEach { sibling(it, plan.id, "new").takeIf(File::exists)?.deleteRecursively() }
            else recover(rollbackMetadata)
            throw error
        }
    }
}
