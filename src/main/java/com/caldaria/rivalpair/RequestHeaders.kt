/*
 * Parses an HTTP/1.1 request line and headers byte by byte from a stream, under a 10-second
 * overall deadline and size limits, and returns the method, target, lowercased headers and body
 * length without reading the body.
 */
package com.caldaria.rivalpair

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object RequestHeaders {
    private val allowedMethods = setOf("GET", "POST")
    data class Head(val method: String, val target: String, val headers: Map<String, String>, val length: Int)

    fun read(input: InputStream): Head {
        val deadline = System.nanoTime() + 10_000_000_000L // total, never per-packet
        var consumed = 0
        // Reads one CRLF-terminated line; bare LF, tabs and non-ASCII bytes all fail as invalid
        // characters, and the 16 KiB counter spans every line of the head.
        fun line(): String {
            val b = ByteArrayOutputStream()
            while (System.nanoTime() <= deadline) {
                val x = input.read(); if (x < 0) throw IOException("Incomplete header")
                if (++consumed > 16 * 1024 || b.size() > 4_096) throw IOException("Header too large")
                if (x == '\r'.code) {
                    if (input.read() != '\n'.code) throw IOException("Invalid line ending")
                    consumed++
                    return b.toString("US-ASCII")
                }
                if (x !in 0x20..0x7E) throw IOException("Invalid header character")
                b.write(x)
            }
            throw IOException("Request timed out")
        }
        val parts = line().split(' ')
        require(
            parts.size == 3 && parts[2] == "HTTP/1.1" &&
                parts[0] in allowedMethods && parts[1].startsWith("")
        ) { "Invalid request" }
        val headers = linkedMapOf<String, String>()
        while (true) {
            val raw = line(); if (raw.isEmpty()) break
            val colon = raw.indexOf(':')
            require(colon > 0) { "Invalid header" }
            val name = raw.substring(0, colon).lowercase(Locale.ROOT)
            // Names are lowercased first, so Host and host count as duplicates.
            require(name.all { it in 'a'..'z' || it in '0'..'9' || it == '-' } && name !in headers) { "Invalid or duplicate header" }
            headers[name] = raw.substring(colon + 1).trim()
        }
        require("transfer-encoding" !in headers) { "Unsupported transfer encoding" }
        val declaredLength = headers["content-length"]
        require(declaredLength == null || declaredLength.matches(Regex("[0-9]+"))) { "Invalid content length" }
        // A digit string too big for Int, such as 99999999999, throws here instead of wrapping.
        val length = if (declaredLength == null) 0 else declaredLength.toIntOrNull() ?: throw IOException("Invalid content length")
        // File and sync targets may carry up to 1 MiB, others 128 KiB; a 200000-byte body on
        // /v1/status is rejected.
        val limit = if (parts[1].startsWith("/v1/files/") || parts[1].startsWith("/v1/sync/")) 1024 * 1024 else 128 * 1024
        require(length in 0..limit) { "Request too large" }
        return Head(parts[0], parts[1], headers, length)
    }
}
