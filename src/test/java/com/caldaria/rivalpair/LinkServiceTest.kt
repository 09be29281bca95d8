/*
 * Checks the link service's pairing and request handling from the Mac's side. It covers what a
 * pairing carries, how the token gates requests, and which HTTP codes bad input gets.
 */
package com.caldaria.rivalpair

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rivalpair.stubs.Os

class LinkServiceTest : PhoneTest() {
    @Test fun connectListensDisconnectStopsAndRevokeRetiresTheToken() {
        val pairing = connect()
        for (key in listOf("id", "model", "fingerprint", "token", "port", "hosts", "serviceName")) assertTrue(key, pairing.has(key))
        assertEquals(LinkService.port, pairing.getInt("port"))
        val main = Os.activities.last().get() as MainActivity
        assertTrue(Os.run(3_000) { main.shows(":${LinkService.port}") })
        assertEquals(200, post("remote/status").code)
        val old = LinkIdentity.token(app)
        // Confirming Manage pairing stops the service and deletes the stored Wi-Fi pairing.
        main.tap("Manage pairing")
        answerDialog()
        assertFalse(LinkService.active)
        assertFalse(File(app.filesDir, "wifi-pair.json").exists())
        assertTrue(Os.run(3_000) { "Connect" in main.texts() })
        main.tap("Connect")
        // Connecting again issues a new token, so the token captured earlier now gets 401.
        assertEquals(401, mac("POST", "/v1/remote/status", "{}", token = old).code)
        main.tap("Disconnect")
        assertFalse(LinkService.active); assertTrue(LinkService.quiescent())
    }

    @Test fun theTokenIsCheckedAndAGoodOneMarksTheMacAsSeenOverUsb() {
        connect()
        // Missing and wrong tokens both get 401 and do not record the Mac as seen.
        assertEquals(401, mac("POST", "/v1/remote/status", "{}", token = null).code)
        assertEquals(401, mac("POST", "/v1/remote/status", "{}", token = "wrong").code)
        assertFalse(prefs.contains("lastMacSeen"))
        assertEquals(200, post("remote/status").code)
        // The first accepted request records USB as the last transport.
        assertEquals("USB", prefs.getString("lastTransport", null))
        val main = Os.activities.last().get()
        main.tap("Home")
        assertTrue(Os.run(3_000) { main.shows("Connected · USB") })
    }

    @Test fun badRequestsUnknownTargetsAndRefusalsAnswerWithTheirCodes() {
        connect()
        assertEquals(400, mac("POST", "/v1/remote/status", "{not json").code)
        assertEquals(404, post("nothing/here").code)
        assertEquals(404, mac("GET", "/v1/nothing").code)
        // A requestId that is not a UUID is refused with 409 rather than 400.
        val refused = post("sms/status", JSONObject().put("requestId", "not-a-uuid"))
        assertEquals(409, refused.code)
        // Clipboard text of 16,385 characters is refused as too large.
        assertEquals(413, post("clipboard/send", JSONObject().put("text", "x".repeat(16_385))).code)
    }
}
