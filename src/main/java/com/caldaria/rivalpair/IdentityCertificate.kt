/*
 * Creates a throwaway P-256 EC key pair and a self-signed certificate for it, building each DER
 * element with small tag-length-value helpers. The to-be-signed body is signed with
 * SHA256withECDSA and wrapped with the same algorithm identifier and a BIT STRING signature. The
 * result is parsed back with the platform X.509 factory and checked against its own public key and
 * the current time before it is returned, so a malformed encoding throws instead of being handed
 * out.
 */
package com.caldaria.rivalpair

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object IdentityCertificate {
    data class Identity(val privateKey: ByteArray, val certificate: ByteArray)

    // Builds a self-signed certificate by hand-encoding its DER structure.
    fun generate(): Identity {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val signatureAlgorithm = seq(der(6, byteArrayOf(0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02)))
        val subject = seq(set(seq(der(6, byteArrayOf(0x55, 0x04, 0x03)), utf8("RivalPair migrated device"))))
        val now = System.currentTimeMillis()
        val date = SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * The explicit [0] version holds 2, which marks X.509 v3. The serial is a random 128-bit
         * value plus one, so it is never zero. toByteArray adds a leading zero byte when the top
         * bit is set, which keeps the DER INTEGER positive. Validity runs from one day ago to
         * 315_360_000_000 ms, that is 3650 days, from now. The same subject name serves as issuer
         * and subject.
         */
        val tbs = seq(
            tagged(0, der(2, byteArrayOf(2))),
            der(2, BigInteger(128, SecureRandom()).abs().add(BigInteger.ONE).toByteArray()),
            signatureAlgorithm,
            subject,
            seq(der(24, date.format(Date(now - 86_400_000)).toByteArray()), der(24, date.format(Date(now + 315_360_000_000)).toByteArray())),
            subject,
            pair.public.encoded,
        )
        val signer = Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(tbs) }
        /**
         * The leading 0 byte is the BIT STRING count of unused bits.
         */
        val cert = seq(tbs, signatureAlgorithm, der(3, byteArrayOf(0) + signer.sign()))
        (CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert)) as X509Certificate).apply {
            verify(pair.public)
            checkValidity()
        }
        /**
         * The private key is returned in its standard encoded form, and the certificate as its raw
         * DER bytes.
         */
        return Identity(pair.private.encoded, cert)
    }

    /**
     * Lengths under 128 use one byte. Longer ones use 0x80 plus the byte count, followed by
     * big-endian bytes, so 300 becomes 82 01 2C.
     */
    private fun der(tag: Int, value: ByteArray): ByteArray {
        val len = if (value.size < 128) byteArrayOf(value.size.toByte()) else {
            var v = value.size
            val bytes = mutableListOf<Byte>(); while (v > 0) { bytes.add(0, (v and 255).toByte()); v = v ushr 8 }
            byteArrayOf((128 + bytes.size).toByte()) + bytes.toByteArray()
        }
        return byteArrayOf(tag.toByte()) + len + value
    }
    /**
     * 160 is 0xA0, the constructed context-specific tag base, so n=0 gives A0.
     */
    private fun tagged(n: Int, value: ByteArray) = der(160 + n, value)
    private fun seq(vararg v: ByteArray): ByteArray = der(0x30, v.fold(ByteArray(0)) { a, b -> a + b })
    private fun set(v: ByteArray) = der(0x31, v)
    private fun utf8(s: String) = der(0x0C, s.toByteArray())
}
