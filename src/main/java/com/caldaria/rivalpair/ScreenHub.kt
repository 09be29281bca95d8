/*
 * Carries the phone screen's H.264 stream from ScreenCaptureService to one Mac client. offer keeps a
 * bounded queue; when it overflows the queue is dropped and frames are skipped until the next key
 * frame, which is requested from the encoder. stream writes the config first, then each packet as
 * [kind byte: 0 config, 1 frame, 2 key frame][pts µs, 8 bytes][length, 4 bytes][bytes].
 */
package com.caldaria.rivalpair

import android.content.Context
import android.content.Intent
import java.io.DataOutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import org.json.JSONObject

object ScreenHub {
    @Volatile var active = false
    @Volatile var requestKeyframe = false
    @Volatile private var failure = ""
    val error get() = failure
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile var displayWidth = 0
    @Volatile var displayHeight = 0
    @Volatile private var config: ByteArray? = null
    private class Packet(val kind: Int, val ptsUs: Long, val bytes: ByteArray)
    private val queue = ArrayBlockingQueue<Packet>(30)
    private var waitingForKey = false
    private val streaming = AtomicBoolean(false)

    @Synchronized fun reset() { failure = ""; config = null; queue.clear(); waitingForKey = false; requestKeyframe = false }
    fun setError(msg: String) { failure = msg }
    fun setConfig(bytes: ByteArray) { config = bytes }

    @Synchronized fun offer(bytes: ByteArray, ptsUs: Long, key: Boolean) {
        if (waitingForKey && !key) return
        waitingForKey = false
        if (!queue.offer(Packet(if (key) 2 else 1, ptsUs, bytes))) { queue.clear(); waitingForKey = true; requestKeyframe = true }
    }

    fun route(c: Context, op: String): Pair<Int, JSONObject> = when (op) {
        "status" -> 200 to JSONObject().put("active", active).put("error", error).put("width", width).put("height", height)
            .put("displayWidth", displayWidth).put("displayHeight", displayHeight).put("control", PhoneControl.current != null)
        "setup" -> { c.startActivity(Intent(c, MainActivity::class.java).putExtra("screenSetup", true).putExtra("feature", "Screen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); 200 to JSONObject().put("ok", true) }
        "stop" -> { c.stopService(Intent(c, ScreenCaptureService::class.java)); 200 to JSONObject().put("ok", true) }
        else -> 404 to JSONObject().put("error", "Unknown screen operation")
    }

    fun stream(socket: SSLSocket) {
        // One client at a time, and only while capture is running.
        if (!active || !streaming.compareAndSet(false, true)) {
            socket.outputStream.write("HTTP/1.1 409 Conflict\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        try {
            synchronized(this) { queue.clear(); waitingForKey = true; requestKeyframe = true }
            val output = DataOutputStream(socket.outputStream)
            output.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            var sent: ByteArray? = null
            fun write(kind: Int, ptsUs: Long, bytes: ByteArray) { output.writeByte(kind); output.writeLong(ptsUs); output.writeInt(bytes.size); output.write(bytes); output.flush() }
            while (active && !socket.isClosed) {
                val packet = queue.poll(1, TimeUnit.SECONDS)
                val current = config
                if (current != null && current !== sent) { write(0, 0, current); sent = current }
                // Frames before the first config cannot be decoded by the Mac.
                if (packet != null && sent != null) write(packet.kind, packet.ptsUs, packet.bytes)
            }
        } finally {
            streaming.set(false)
        }
    }
}
