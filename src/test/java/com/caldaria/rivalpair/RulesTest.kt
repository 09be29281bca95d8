/*
 * Checks input rules that several components apply. These are request-head parsing, folder-sync
 * names and paths, SMS recipients, and the received-files provider, which opens only files inside
 * the inbox and only for reading. Each test calls its component directly, with no connection to
 * LinkService.
 */
package com.caldaria.rivalpair

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : PhoneTest() {
    /**
     * Parses a raw head from memory, so no socket is needed.
     */
    private fun head(text: String) = RequestHeaders.read(ByteArrayInputStream(text.toByteArray()))

    @Test fun requestHeadersParseAGoodRequestAndRefuseBadLinesHeadersAndLengths() {
        val good = head("POST /v1/sync/list HTTP/1.1\r\nAuthorization: Bearer x\r\nContent-Length: 12\r\n\r\n")
        assertEquals("POST", good.method); assertEquals("/v1/sync/list", good.target)
        // Header names are stored lowercased: "Authorization" is looked up as "authorization".
        assertEquals("Bearer x", good.headers["authorization"]); assertEquals(12, good.length)
        // Refused in turn: a PUT method, HTTP/1.0, a header line without a colon, the same header
        // twice in different case, and a negative length.
        assertThrows(IllegalArgumentException::class.java) { head("PUT /v1/x HTTP/1.1\r\n\r\n") }
        assertThrows(IllegalArgumentException::class.java) { head("GET /v1/x HTTP/1.0\r\n\r\n") }
        assertThrows(IllegalArgumentException::class.java) { head("GET /v1/x HTTP/1.1\r\nno colon\r\n\r\n") }
        assertThrows(IllegalArgumentException::class.java) { head("GET /v1/x HTTP/1.1\r\na: 1\r\nA: 2\r\n\r\n") }
        assertThrows(IllegalArgumentException::class.java) { head("POST /v1/x HTTP/1.1\r\ncontent-length: -1\r\n\r\n") }
        // The same 200000-byte length is refused under /v1/remote/ but accepted under /v1/files/,
        // so the size limit depends on the target path.
        assertThrows(IllegalArgumentException::class.java) { head("POST /v1/remote/x HTTP/1.1\r\ncontent-length: 200000\r\n\r\n") }
        assertEquals(200_000, head("POST /v1/files/x HTTP/1.1\r\ncontent-length: 200000\r\n\r\n").length)
        // A head without its closing blank line runs out of input and gives an IOException, not an
        // argument error.
        assertThrows(IOException::class.java) { head("GET /v1/x HTTP/1.1\r\n") }
    }

    @Test fun folderSyncRefusesUnsafeNamesAndPaths() {
        assertEquals(409, FolderSync.request(app, "create", JSONObject().put("name", "a/b")).first)
        assertEquals(409, FolderSync.request(app, "create", JSONObject().put("name", "..")).first)
        val id = FolderSync.request(app, "create", JSONObject().put("name", "Ok")).second.getString("id")
        // Each path is also the assertion message, so a failure names it; refused are a parent
        // escape, an empty segment, a "." segment and a backslash.
        for (path in listOf("../escape", "a//b", "a/./b", "a\\b")) assertEquals(path, 409, FolderSync.request(app, "mkdir", JSONObject().put("rootId", id).put("path", path)).first)
        assertEquals(409, FolderSync.request(app, "read", JSONObject().put("rootId", "not-an-id").put("path", "x").put("offset", 0)).first)
        // Unknown roots and transfers give 409, while an unknown action gives 404.
        assertEquals(409, FolderSync.request(app, "put/chunk", JSONObject().put("transferId", "unknown").put("offset", 0).put("data", "AA==")).first)
        assertEquals(404, FolderSync.request(app, "nothing", JSONObject()).first)
    }

    @Test fun smsNumbersNeedDigitsAndOnlyPhoneCharacters() {
        fun preview(number: String) = PhoneSms.request(app, "preview", JSONObject().put("recipient", number).put("body", "hi"))
        // Spaces, parentheses, a dash and a leading plus are accepted, and "hi" fits in one part.
        assertEquals(1, preview("+1 (555) 010-2000").getInt("parts"))
        // Refused: parentheses without digits, letters, 65 digits and an empty string.
        for (bad in listOf("()", "555-CALL", "1".repeat(65), "")) assertThrows(bad, IllegalArgumentException::class.java) { preview(bad) }
    }

    @Test fun receivedFilesOpenReadOnlyAndOnlyInsideTheInbox() {
        File(FileTransfers.received(app), "a.txt").writeText("x")
        File(app.filesDir, "secret.txt").writeText("y")
        val uri = Uri.parse("content://com.caldaria.rivalpair.received/a.txt")
        assertEquals("x", app.contentResolver.openInputStream(uri)!!.reader().readText())
        assertThrows(IllegalArgumentException::class.java) { app.contentResolver.openFileDescriptor(uri, "w") }
        // A path that climbs out of the inbox with ".." throws even when opened for reading.
        assertThrows(IllegalArgumentException::class.java) { app.contentResolver.openFileDescriptor(Uri.parse("content://com.caldaria.rivalpair.received/../secret.txt"), "r") }
        // The MIME type follows the file's .txt name.
        assertTrue(app.contentResolver.getType(uri)!!.startsWith("text/"))
    }
}
