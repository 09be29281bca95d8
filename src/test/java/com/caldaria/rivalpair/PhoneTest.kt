/*
 * Base for the app's Robolectric tests. Before each test it installs the keystore and device
 * stubs; after each test it resets static state and stops the Mac thread pool. Screen helpers read
 * texts, tap labels, answer dialogs and feed picker results. Network helpers act as the Mac:
 * connect starts LinkService through the UI, and open sends one raw HTTP/1.1 request over TLS
 * pinned to the fingerprint and port in wifi-pair.json. mac runs that request on a pool thread
 * while the main thread keeps running. connect must come before open, mac or post, since all three
 * read wifi-pair.json.
 */
package com.caldaria.rivalpair

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rivalpair.stubs.AndroidKeyStoreProvider
import rivalpair.stubs.Devices
import rivalpair.stubs.Os

/** Runs the app as its user and its Mac would: through its screens and over TLS to LinkService. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = LinkIdentity.prefs(app)
    /**
     * Mac requests run here so their blocking socket reads do not stall the phone's main thread,
     * which Os.run keeps driving.
     */
    private val macThread = Executors.newCachedThreadPool()

    @Before fun phone() { AndroidKeyStoreProvider.install(); Devices.install() }

    @After fun off() {
        // These objects keep static state across tests, so each is cleared here to keep one test
        // from seeing another's session, hub or control state.
        Os.reset(); RemoteControls.stop(); RemoteControls.enabled = false
        MicrophoneHub.active = false; ScreenHub.active = false; PhoneControl.current = null
        macThread.shutdownNow()
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte: 32 bytes give 64 characters, the
     * same form the fingerprints use.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun main(): MainActivity = Os.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as MainActivity

    fun Activity.texts() = Os.texts(this)
    fun Activity.shows(text: String) = texts().any { text in it }
    fun Activity.tap(label: String) = Os.tap(this, label)

    /** The system picker's answer to the activity's last startActivityForResult. */
    fun Activity.pick(data: Intent, result: Int = Activity.RESULT_OK) {
        // The request code of the last activity started for a result is replayed to
        // onActivityResult by reflection, because that method is protected; pump then runs the
        // work the activity posts in response.
        val request = shadowOf(this).nextStartedActivityForResult ?: throw AssertionError("No picker was opened")
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(this, request.requestCode, result, data)
        Os.pump()
    }

    /** Types into the open dialog's fields (in order) and presses its positive button. */
    fun answerDialog(vararg fields: String) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // zip stops at the shorter list, so extra fields stay untouched and extra values are
        // ignored.
        Os.views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().zip(fields).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); Os.pump()
    }

    /** Connection → Connect, as the user does; the service then listens and wifi-pair.json exists. */
    fun connect(): JSONObject {
        val main = main()
        main.tap("Mac mini connection"); main.tap("Connect")
        // Failing here reports LinkService.lastError rather than a later, less telling
        // missing-file error.
        check(LinkService.active) { "LinkService did not start: ${LinkService.lastError}" }
        return JSONObject(File(app.filesDir, "wifi-pair.json").readText())
    }

    /**
     * json parses the body anew on each access and throws if the body is not JSON.
     */
    class Answer(val code: Int, val head: String, val bytes: ByteArray) { val json get() = JSONObject(String(bytes)) }

    /** Opens a Mac connection (TLS pinned to the phone's fingerprint) and sends one request. */
    fun open(method: String, target: String, body: String? = null, token: String? = LinkIdentity.token(app)): SSLSocket {
        val pairing = JSONObject(File(app.filesDir, "wifi-pair.json").readText())
        // Trust depends only on the SHA-256 of the first certificate in the chain matching the
        // saved fingerprint; issuers are never consulted.
        val pinned = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val hex = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                if (hex != pairing.getString("fingerprint")) throw java.security.cert.CertificateException("Fingerprint mismatch")
            }
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
        val socket = context.socketFactory.createSocket("127.0.0.1", pairing.getInt("port")) as SSLSocket
        socket.soTimeout = 20_000
        val bytes = body?.toByteArray() ?: ByteArray(0)
        // A null token sends no authorization header at all, for requests made without
        // credentials.
        val auth = if (token == null) "" else "authorization: Bearer $token\r\n"
        // content-length is the UTF-8 byte count, not the character count: a body of "é" is sent
        // with length 2.
        socket.outputStream.write("$method $target HTTP/1.1\r\nhost: phone\r\n${auth}content-length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
        socket.outputStream.flush()
        return socket
    }

    /** A request from the Mac, answered while the phone's main thread keeps running. */
    fun mac(method: String, target: String, body: String? = null, token: String? = LinkIdentity.token(app)): Answer {
        // readBytes reads until the phone closes the connection, so this suits only answers that
        // end the connection.
        val future = macThread.submit(Callable { open(method, target, body, token).use { it.inputStream.readBytes() } })
        Os.run(20_000) { future.isDone }
        val raw = future.get()
        // Finds the first CRLF CRLF, and first throws if the head never ends. The status is the
        // second space-separated token of the head, so "HTTP/1.1 409 Conflict" gives 409. The body
        // is everything after those four bytes.
        val split = (0 until raw.size - 3).first { raw[it] == '\r'.code.toByte() && raw[it + 1] == '\n'.code.toByte() && raw[it + 2] == '\r'.code.toByte() && raw[it + 3] == '\n'.code.toByte() }
        val head = String(raw, 0, split)
        return Answer(head.split(' ')[1].toInt(), head, raw.copyOfRange(split + 4, raw.size))
    }
    /**
     * Targets are relative to /v1/: post("control/tap") sends POST /v1/control/tap with a JSON
     * body, an empty object by default.
     */
    fun post(target: String, body: JSONObject = JSONObject()) = mac("POST", "/v1/$target", body.toString())

    /** Reads a streamed answer's head, up to its blank line. */
    fun head(socket: SSLSocket): String {
        val out = ByteArrayOutputStream()
        // Reads one byte at a time, so no body bytes past the blank line are consumed; end of
        // stream throws with the head read so far.
        while (!out.toString().endsWith("\r\n\r\n")) out.write(socket.inputStream.read().also { if (it < 0) throw java.io.EOFException(out.toString()) })
        return out.toString()
    }
}
