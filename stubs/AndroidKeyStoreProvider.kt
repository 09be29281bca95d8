/*
 * Stand-in for the Android keystore (a device part): a JCA provider named "AndroidKeyStore" with an
 * in-memory KeyStore and an EC KeyPairGenerator that honours KeyGenParameterSpec's alias, curve,
 * subject, serial and dates and self-signs the certificate with BouncyCastle. Entries stored with
 * KeyProtection are kept as given. install() puts a fresh, empty one in place.
 */
package rivalpair.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String) = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>) {
            entries[alias] = KeyStore.PrivateKeyEntry(key as PrivateKey, chain.map { it }.toTypedArray())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protection: KeyStore.ProtectionParameter?) {
            entries[alias] = entry as KeyStore.PrivateKeyEntry
        }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Use KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val subject = X500Name(spec.certificateSubject.name)
            val holder = JcaX509v3CertificateBuilder(subject, spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter, subject, pair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            return pair
        }
    }
}
