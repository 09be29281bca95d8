/*
 * Turns a stream into a passphrase-encrypted backup and back. A 256-bit key is derived with PBKDF2
 * from the password and a random salt. The data is cut into 1 MiB chunks, and each chunk is sealed
 * with AES-GCM under a nonce built from the header and the chunk index. A final zero-length chunk
 * marks the end, so a truncated file fails to decrypt. The layout is a 32-byte header (8 magic, 16
 * salt, 8 nonce prefix), then for each record a 4-byte plain size followed by ciphertext plus a
 * 16-byte tag.
 */
package com.caldaria.rivalpair

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Passphrase-encrypted, chunk-authenticated backup frame. */
object BackupCodec {
    private val magic = "RPBKP001".toByteArray()
    /**
     * 1 MiB, which is also the largest record size that decrypt accepts.
     */
    private const val chunk = 1 shl 20

    private fun key(password: CharArray, salt: ByteArray): ByteArray {
        // Encrypt and decrypt both enforce 12 to 1024 chars, since both derive the key here.
        require(password.size in 12..1024) { "Use a password of at least 12 characters" }
        val spec = PBEKeySpec(password, salt, 210_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally { spec.clearPassword() }
    }

    private fun crypt(mode: Int, key: ByteArray, header: ByteArray, index: Int, data: ByteArray, rawSize: Int): ByteArray {
        // 12-byte nonce made of the 8 random header bytes at 24..32 plus the 4-byte big-endian
        // chunk index, so each chunk in one backup gets a distinct nonce.
        val prefix = header.copyOfRange(24, 32) + ByteBuffer.allocate(4).putInt(index).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, prefix))
        // The AAD binds the whole header, the index and the plain size, so a reordered, resized or
        // moved record fails its tag check.
        cipher.updateAAD(header + ByteBuffer.allocate(4).putInt(index).array() + ByteBuffer.allocate(4).putInt(rawSize).array())
        return cipher.doFinal(data)
    }

    fun encrypt(input: InputStream, output: OutputStream, password: CharArray) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Fills 24 random bytes, then overwrites the first 16 with the salt, leaving the last 8
        // random as the nonce prefix.
        val header = magic + ByteArray(24).also { SecureRandom().nextBytes(it); salt.copyInto(it) }
        val key = key(password, salt)
        try {
            DataOutputStream(output).apply { write(header) }.also { out ->
                val buf = ByteArray(chunk); var index = 0
                while (true) {
                    var filled = 0
                    // Keeps reading until the chunk is full or the stream ends, so only the last
                    // data chunk can be short.
                    while (filled < chunk) { val n = input.read(buf, filled, chunk - filled); if (n < 0) break; if (n > 0) filled += n }
                    // 2^18 chunks of 1 MiB each is 256 GiB.
                    require(index < 1 shl 18) { "Backup exceeds 256 GiB" }
                    out.writeInt(filled)
                    out.write(crypt(Cipher.ENCRYPT_MODE, key, header, index, buf.copyOf(filled), filled))
                    // The empty terminator record is written even when the input length is an
                    // exact multiple of the chunk size.
                    if (filled == 0) break
                    index++
                }
                out.flush()
            }
        } finally { key.fill(0) }
    }

    fun decrypt(input: InputStream, output: OutputStream, password: CharArray, maxBytes: Long) {
        val dataIn = DataInputStream(input)
        val header = ByteArray(32)
        dataIn.readFully(header)
        require(header.copyOfRange(0, 8).contentEquals(magic)) { "Unsupported backup format" }
        val key = key(password, header.copyOfRange(8, 24))
        try {
            var total = 0L; var index = 0
            while (true) {
                val size = dataIn.readInt()
                require(size in 0..chunk && index < 1 shl 18) { "Invalid backup record" }
                // addExact throws instead of wrapping if the running total overflows a Long.
                total = Math.addExact(total, size.toLong())
                require(total <= maxBytes) { "Not enough staging space or backup too large" }
                // Adds 16 bytes for the GCM tag stored after each chunk.
                val ciphertext = ByteArray(size + 16); dataIn.readFully(ciphertext)
                // doFinal checks the tag before anything is written out, and the zero-size
                // terminator is authenticated too.
                val plaintext = crypt(Cipher.DECRYPT_MODE, key, header, index++, ciphertext, size)
                if (size == 0) break
                output.write(plaintext)
            }
            require(dataIn.read() == -1) { "Unexpected trailing data" }
            output.flush()
        } finally { key.fill(0) }
    }
}
