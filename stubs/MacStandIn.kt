/*
 * Stand-in for the paired Mac, a peer that cannot be had here. Its pairing listener makes the QR
 * payload the Mac shows, decrypts the phone's pairing with PairingCrypto, prints it and answers with
 * the Mac's name, encrypted. Its wake listener prints each sync wake the phone sends. Both listen on
 * this machine's loopback address, or the wake listener on the address a setting gives it.
 */
package rivalpair.stubs

import com.caldaria.rivalpair.PairingCrypto
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class MacStandIn(private val name: String = "Mac mini", secret: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }, wakeHost: InetAddress = InetAddress.getLoopbackAddress()) : AutoCloseable {
    val key: String = Base64.getEncoder().encodeToString(secret)
    val session = UUID.randomUUID().toString()
    private val pairing = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    val wakes = ServerSocket(0, 5, wakeHost)
    val pairings = LinkedBlockingQueue<JSONObject>()
    val wakeEvents = LinkedBlockingQueue<JSONObject>()

    fun qr(): String = JSONObject().put("host", pairing.inetAddress.hostAddress).put("port", pairing.localPort).put("key", key).put("session", session).toString()

    init {
        Thread {
            while (!pairing.isClosed) try {
                pairing.accept().use { socket ->
                    val request = JSONObject(socket.getInputStream().bufferedReader().readLine())
                    require(request.getString("session") == session)
                    val phone = JSONObject(String(PairingCrypto.decrypt(key, session, request.getString("pairing"))))
                    println("Mac stand-in: paired with ${phone.toString(2)}")
                    pairings.add(phone)
                    val reply = PairingCrypto.encrypt(key, session, JSONObject().put("name", name).toString().toByteArray())
                    socket.getOutputStream().write((JSONObject().put("reply", reply).toString() + "\n").toByteArray())
                }
            } catch (e: Exception) { if (!pairing.isClosed) println("Mac stand-in: pairing refused: ${e.message}") }
        }.apply { isDaemon = true }.start()
        Thread {
            while (!wakes.isClosed) try {
                wakes.accept().use { socket ->
                    val event = JSONObject(socket.getInputStream().bufferedReader().readLine())
                    println("Mac stand-in: sync wake $event")
                    wakeEvents.add(event)
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
    }

    override fun close() { pairing.close(); wakes.close() }
}
