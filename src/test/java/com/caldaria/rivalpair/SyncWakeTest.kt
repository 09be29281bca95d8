package com.caldaria.rivalpair

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Base64
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rivalpair.stubs.MacStandIn
import rivalpair.stubs.Os

class SyncWakeTest : PhoneTest() {
    private fun signed(event: JSONObject): Boolean {
        // The key is the Base64-decoded token, and the message is id, stamp, nonce and reason
        // joined by newlines; the result is compared as lowercase hex.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(Base64.decode(LinkIdentity.token(app), Base64.DEFAULT), "HmacSHA256")) }
            .doFinal("${event.getString("id")}\n${event.getLong("stamp")}\n${event.getString("nonce")}\n${event.getString("reason")}".toByteArray())
        return mac.joinToString("") { "%02x".format(it) } == event.getString("mac")
    }
    /**
     * Polls the wake queue until an event arrives or Os.run stops, returning null if none came.
     */
    private fun next(mac: MacStandIn): JSONObject? { var e: JSONObject? = null; Os.run(5_000) { e = mac.wakeEvents.poll(); e != null }; return e }

    @Test fun aDiscoveredMacIsWokenOnConnectThenOnEachChange() {
        connect()
        // The wake address comes from the mac.host system property.
        MacStandIn(wakeHost = InetAddress.getByName(System.getProperty("mac.host"))).use { mac ->
            val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
            val found = NsdServiceInfo().apply { serviceName = "Studio Mac"; serviceType = "_rivalpair-sync._tcp." }
            nsd.getDiscoveryListeners("_rivalpair-sync._tcp.")!!.single().onServiceFound(found); Os.pump()
            val resolved = NsdServiceInfo().apply { serviceName = "Studio Mac"; host = mac.wakes.inetAddress; port = mac.wakes.localPort }
            nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
            val first = next(mac)!!
            assertEquals("connect", first.getString("reason")); assertEquals(LinkIdentity.id(app), first.getString("id"))
            assertEquals(true, signed(first))
            java.io.File(app.getExternalFilesDir("Synced"), "note.txt").writeText("changed on the phone")
            val second = next(mac)!!
            assertEquals("change", second.getString("reason")); assertEquals(true, signed(second))
            // No third event within 2 seconds, so one file change produces one wake.
            assertNull(mac.wakeEvents.poll(2, TimeUnit.SECONDS))
        }
    }
}
