/*
 * Holds one device identity for local Wi-Fi pairing. An EC key pair lives in AndroidKeyStore under
 * a fixed alias and is created on first use. ssl() offers that key only as a TLS server
 * credential, and fingerprint() hashes its certificate so a peer can pin it. A random token and a
 * device id are kept in private SharedPreferences. They are merged with the current site-local
 * IPv4 addresses into the pairing JSON, which writePairing saves to app storage.
 */
package com.caldaria.rivalpair

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Principal
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.UUID
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal
import org.json.JSONArray
import org.json.JSONObject

object LinkIdentity {
    private const val alias = "companion-wifi-ec-v1"

    /**
     * Synchronized so two first callers cannot both see the alias missing and generate two keys.
     * Once the key exists it is reused, so the certificate and fingerprint stay stable across
     * calls and restarts.
     */
    @Synchronized
    fun keyStore(): KeyStore {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=Companion Local Device"))
                    .setCertificateSerialNumber(BigInteger(128, SecureRandom()).abs())
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - 86_400_000))
                    .setCertificateNotAfter(Calendar.getInstance().apply { add(Calendar.YEAR, 10) }.time)
                    .build(),
            )
            generator.generateKeyPair()
        }
        return ks
    }

    fun ssl(): SSLContext {
        val ks = keyStore()
        // The key manager is server-only. Client alias methods return null, so this context never
        // presents a client certificate. Server aliases are offered only when the requested key
        // type is "EC".
        val km = object : X509ExtendedKeyManager() {
            override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<Principal>?, socket: java.net.Socket?) = null
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = if (keyType == "EC") arrayOf(alias) else null
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: java.net.Socket?) = if (keyType == "EC") alias else null
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: javax.net.ssl.SSLEngine?) = if (keyType == "EC") alias else null
            // The certificate and key are looked up in the keystore on each request rather than
            // cached.
            override fun getCertificateChain(name: String?) = if (name == alias) arrayOf(ks.getCertificate(alias) as X509Certificate) else null
            override fun getPrivateKey(name: String?) = if (name == alias) (ks.getKey(alias, null) as PrivateKey) else null
        }
        // Passing null trust managers makes SSLContext use the default installed trust managers.
        return SSLContext.getInstance("TLS").apply { init(arrayOf<KeyManager>(km), null, SecureRandom()) }
    }

    fun fingerprint(): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(keyStore().getCertificate(alias).encoded)
        // Each byte is formatted as two lowercase hex digits, so the result is 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Keeps up, non-loopback interfaces and their site-local IPv4 addresses, deduplicated. Any
     * exception during enumeration yields an empty list.
     */
    fun addresses(): List<String> = try { Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }.flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>().filter { it.isSiteLocalAddress }.map { it.hostAddress }.distinct() } catch (e: Exception) { emptyList() }

    fun prefs(c: Context) = c.getSharedPreferences("companion", Context.MODE_PRIVATE)
    /**
     * Synchronized so concurrent first calls store a single token. 32 random bytes encode to 44
     * Base64 characters. apply() updates the in-memory preferences at once and writes to disk
     * asynchronously.
     */
    @Synchronized
    fun token(c: Context): String = prefs(c).getString("wifiToken", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.NO_WRAP) }.also { prefs(c).edit().putString("wifiToken", it).apply() }

    fun id(c: Context): String = prefs(c).getString("deviceId", null) ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("deviceId", it).apply() }
    /**
     * id() is called twice. After the first call stores the UUID, both calls return the same
     * value, so serviceName uses its first 8 characters.
     */
    fun pairing(c: Context, port: Int): JSONObject = JSONObject().put("id", id(c)).put("model", Build.MODEL)
        .put("fingerprint", fingerprint()).put("token", token(c)).put("port", port).put("hosts", JSONArray(addresses())).put("serviceName", "RivalPair-${id(c).take(8)}")
    /**
     * Overwrites wifi-pair.json on each call with a freshly built pairing object.
     */
    fun writePairing(c: Context, port: Int) = java.io.File(c.filesDir, "wifi-pair.json").writeText(pairing(c, port).toString())
}
