/*
 * Seals and opens byte payloads with AES-GCM under a Base64 key, binding each message to a session
 * string as associated data. The wire form is Base64 of the 12-byte IV followed by ciphertext and
 * tag.
 */
package com.caldaria.rivalpair

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PairingCrypto {
    fun encrypt(key: String, session: String, plain: ByteArray): String {
        val raw = Base64.getDecoder().decode(key); require(raw.size == 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw, "AES"))
        // The provider picks a fresh random IV on init, and decrypt reads exactly the first 12
        // bytes back as the IV.
        require(cipher.iv.size == 12)
        cipher.updateAAD(session.toByteArray()); return Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(plain))
    }
    fun decrypt(key: String, session: String, encoded: String): ByteArray {
        // 28 is the smallest valid message: a 12-byte IV plus the 16-byte tag of an empty
        // plaintext.
        val data = Base64.getDecoder().decode(encoded); require(data.size in 28..32768)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), GCMParameterSpec(128, data.copyOfRange(0, 12)))
        // A different session string or altered bytes make doFinal throw instead of returning
        // data.
        cipher.updateAAD(session.toByteArray()); return cipher.doFinal(data.copyOfRange(12, data.size))
    }
}
