/*
 * Covers screen sharing: the share page's consent flow and status lines, the binary frame stream
 * to the Mac, the queue's overflow rule, and remote control of the test pad. Tests set
 * ScreenHub.active and feed frames with offer in place of real capture, so stream and status
 * behaviour can be checked without a display. The control test needs connect and then PhoneControl
 * enabled, since control requests are refused until then.
 */
package com.caldaria.rivalpair

import android.content.Intent
import java.io.DataInputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import rivalpair.stubs.Os

class ScreenTest : PhoneTest() {
    @Test fun sharePageAsksForConsentStartsCaptureWithItAndStops() {
        val main = main(); main.tap("Screen")
        main.tap("Share screen")
        assertTrue(main.shows("Starting…"))
        val consent = Intent().putExtra("token", "granted")
        main.pick(consent)
        // Robolectric has no screen to capture: the service gets the consent, then reports that.
        assertTrue(Os.services.containsKey(ScreenCaptureService::class.java.name) || ScreenHub.error.isNotEmpty())
        assertTrue(LinkService.active)
        // The condition is never true, so this only keeps the loop running for its whole span,
        // letting status updates post.
        Os.run(2_000) { false }
        assertTrue(main.shows("Screen sharing"))
        ScreenHub.active = true; Os.run(2_000) { main.shows("View only") }
        assertTrue(main.shows("Screen sharing on · View only"))
        Os.enable(PhoneControl::class.java.name)
        Os.run(2_000) { main.shows("Control ready") }
        assertTrue(main.shows("Screen sharing on · Control ready"))
        ScreenHub.active = false
        main.tap("Stop")
        assertFalse(Os.services.containsKey(ScreenCaptureService::class.java.name))
    }

    @Test fun screenStreamSendsTheConfigThenFramesToOneClientUntilCaptureStops() {
        connect()
        // reset clears queue state left by earlier offers before the stream opens.
        ScreenHub.reset(); ScreenHub.active = true
        val client = open("GET", "/v1/screen/stream")
        assertTrue(head(client).startsWith("HTTP/1.1 200"))
        // Opening a stream makes the hub ask capture for a keyframe.
        assertTrue(Os.run(5_000) { ScreenHub.requestKeyframe })
        // A second client is turned away with 409 while the first stream is open.
        assertEquals(409, mac("GET", "/v1/screen/stream").code)
        // This non-key frame comes before any config or keyframe and never appears in the records
        // read below.
        ScreenHub.offer(byteArrayOf(9), 500, false)
        ScreenHub.setConfig("{\"sps\":\"AA==\"}".toByteArray())
        ScreenHub.offer(byteArrayOf(1, 2, 3), 1_000, true)
        ScreenHub.offer(byteArrayOf(4, 5), 2_000, false)
        val input = DataInputStream(client.inputStream)
        // Each record is one kind byte, an 8-byte pts, a 4-byte length and the bytes: kind 0 is
        // the config (pts 0), 2 a keyframe, 1 any other frame.
        for ((kind, pts, bytes) in listOf(Triple(0, 0L, "{\"sps\":\"AA==\"}".toByteArray()), Triple(2, 1_000L, byteArrayOf(1, 2, 3)), Triple(1, 2_000L, byteArrayOf(4, 5)))) {
            assertEquals(kind, input.readUnsignedByte()); assertEquals(pts, input.readLong())
            assertArrayEquals(ByteArray(input.readInt()).also(input::readFully), bytes)
        }
        ScreenHub.active = false
        // Turning capture off ends the stream, so the next read returns -1.
        assertEquals(-1, input.read())
        client.close()
    }

    @Test fun anOverflowingQueueDropsFramesUntilTheNextKeyFrame() {
        ScreenHub.reset()
        ScreenHub.offer(byteArrayOf(0), 0, true)
        // Thirty non-key frames after one keyframe overflow the queue and raise requestKeyframe.
        repeat(30) { ScreenHub.offer(byteArrayOf(1), it + 1L, false) }
        assertTrue(ScreenHub.requestKeyframe)
        ScreenHub.requestKeyframe = false
        ScreenHub.offer(byteArrayOf(2), 40, false)
        // Once the flag is cleared, a further non-key frame leaves it false, so the request is not
        // raised again on every frame.
        assertFalse(ScreenHub.requestKeyframe)
    }

    /**
     * A 400dp by 1000dp screen keeps the swipe coordinates, x 200 and y 950 to 650, on the
     * display.
     */
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun theMacTapsSwipesAndReadsTheTestPadOnlyOnceControlIsAllowed() {
        connect()
        // Until PhoneControl is enabled, control requests get 409.
        assertEquals(409, post("control/tap", JSONObject().put("x", 1).put("y", 1)).code)
        Os.enable(PhoneControl::class.java.name)
        assertEquals(200, post("control/test").code)
        val pad = Os.activities.last().get() as ControlTestActivity
        val tap = post("control/test-result").json.getJSONObject("tapRect")
        assertEquals(200, post("control/tap", JSONObject().put("x", tap.getDouble("x")).put("y", tap.getDouble("y"))).code)
        assertEquals(200, post("control/swipe", JSONObject().put("x1", 200).put("y1", 950).put("x2", 200).put("y2", 650)).code)
        val result = post("control/test-result").json
        assertEquals(1, result.getInt("taps"))
        // Robolectric's ScrollView does not drag; the swipe is checked as the stroke the phone dispatched.
        val swipe = org.robolectric.Shadows.shadowOf(PhoneControl.current!!).gesturesDispatched.last().description().getStroke(0).path.approximate(1f)
        // approximate returns triples of fraction, x and y: the stroke starts at fraction 0 at
        // (200, 950) and ends at fraction 1 at (200, 650).
        assertArrayEquals(floatArrayOf(0f, 200f, 950f, 1f, 200f, 650f), swipe, 0.01f)
        val field = post("control/test-result").json.getJSONObject("textRect")
        post("control/tap", JSONObject().put("x", field.getDouble("x")).put("y", field.getDouble("y")))
        assertEquals(200, post("control/text", JSONObject().put("text", "hello ")).code)
        assertEquals(200, post("control/text", JSONObject().put("text", "x".repeat(2_000))).code)
        val typed = post("control/test-result").json.getString("text")
        // The 6 + 2000 characters sent are cut to 1024, and the result still begins with "hello
        // x", so the text was appended in order.
        assertEquals(1024, typed.length); assertTrue(typed.startsWith("hello x"))
        pad.finish()
    }
}
