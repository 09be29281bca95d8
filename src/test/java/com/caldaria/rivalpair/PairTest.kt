package com.caldaria.rivalpair

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rivalpair.stubs.Devices
import rivalpair.stubs.MacStandIn
import rivalpair.stubs.Os

class PairTest : PhoneTest() {
    private fun scan(qr: String): PairMacActivity {
        grant(Manifest.permission.CAMERA)
        Os.activities.last().get().tap("Pair a Mac")
        val pair = Os.activities.last().get() as PairMacActivity
        val size = Devices.camera(pair)!!.parameters.previewSize
        // The camera may not be open on a given poll, hence the safe call; a fresh frame is shown
        // on every poll until a result text appears.
        Os.run(10_000) { Devices.camera(pair)?.let { Devices.show(pair, Devices.qrFrame(qr, size.width, size.height)) }; pair.shows("Paired with") || pair.shows("Pairing failed") }
        return pair
    }

    @Test fun pairsWithTheMacFromItsQrCode() {
        val pairing = connect()
        MacStandIn("Studio Mac").use { mac ->
            val pair = scan(mac.qr())
            assertTrue(pair.shows("Paired with Studio Mac"))
            val received = mac.pairings.take()
            assertEquals(pairing.getString("fingerprint"), received.getString("fingerprint"))
            assertEquals(LinkIdentity.token(app), received.getString("token"))
            assertTrue(prefs.getBoolean("publicPaired", false))
        }
    }

    @Test fun aCodeWithTheWrongKeyEndsInAnErrorAndNoPairing() {
        connect()
        MacStandIn().use { mac ->
            val wrong = org.json.JSONObject(mac.qr()).put("key", MacStandIn().use { it.key }).toString()
            val pair = scan(wrong)
            assertTrue(pair.shows("Pairing failed"))
            assertFalse(prefs.getBoolean("publicPaired", false))
            assertTrue(mac.pairings.isEmpty())
        }
    }
}
