/*
 * Stand-in for the station catalog server and the stations' stream servers, which cannot be had
 * here. It serves GET /catalog.json from a data file (stubs/catalog.json) and streams every station
 * it names as an endless 16-bit mono 8 kHz PCM WAV sine tone, with ICY metadata when asked for.
 * Tests start it on 127.0.0.1 with an ephemeral port; `main` starts it by hand (see README.md).
 */
package net.torlazo.radio.stubs

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.math.PI
import kotlin.math.sin

/**
 * Routes:
 * - `GET /catalog.json`: the catalog file, with each `"/stream/..."` address rewritten to this
 *   server (`http://127.0.0.1:PORT/stream/...`).
 * - `GET /stream/<id>`: an endless WAV tone; with request header `Icy-MetaData: 1` it answers
 *   `icy-metaint: [metaInt]` and puts `StreamTitle='[streamTitle]';` (or the station's
 *   [streamTitles] entry) after every [metaInt] bytes. After [stallAfterBytes] it stalls.
 *   A stream the catalog file does not name answers 404.
 * - Any path in [failingPaths] (e.g. "/catalog.json" or "/stream/<id>") answers [failingStatus] (503).
 */
class StubRadioServer(
    listenPort: Int = 0,
    private val catalogFile: File = File("stubs/catalog.json"),
    val metaInt: Int = 4000,
) : Closeable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(HOST), listenPort))
    }
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    val port: Int = server.localPort
    val baseUrl: String = "http://$HOST:$port"
    val catalogUrl: String = "$baseUrl/catalog.json"

    /** Paths that answer [failingStatus]. */
    val failingPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Status of the [failingPaths]: 503 Service Unavailable, or another a test sets (404 for a gone stream). */
    @Volatile
    var failingStatus: Int = 503

    /** Title sent in the ICY metadata blocks. */
    @Volatile
    var streamTitle: String = "Stub Artist - Stub Title"

    /** Titles by station id, sent by that station's stream in place of [streamTitle]. */
    val streamTitles: MutableMap<String, String> = ConcurrentHashMap()

    /** Audio bytes each stream sends before it stalls: it then holds the connection open, sending nothing. */
    @Volatile
    var stallAfterBytes: Long = Long.MAX_VALUE

    /** Stream address of station [id] on this server. */
    fun streamUrl(id: String): String = "$baseUrl/stream/$id"

    init {
        daemon("stub-radio-accept") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                clients += socket
                daemon("stub-radio-client") {
                    try {
                        socket.use { serve(it) }
                    } catch (_: Exception) {
                        // The client went away.
                    } finally {
                        clients -= socket
                    }
                }
            }
        }
    }

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readLine(input) ?: return
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val parts = requestLine.split(' ')
        val method = parts.getOrNull(0).orEmpty()
        val path = parts.getOrNull(1).orEmpty().substringBefore('?')
        val out = socket.getOutputStream()
        when {
            method != "GET" -> respond(out, 405, "Method Not Allowed")
            path in failingPaths -> respond(out, failingStatus, if (failingStatus == 503) "Service Unavailable" else "Failing")
            path == "/catalog.json" -> {
                val body = catalogFile.readText().replace("\"/stream/", "\"$baseUrl/stream/").toByteArray()
                respond(out, 200, "OK", "application/json", body)
            }
            path.startsWith("/stream/") && catalogFile.readText().contains("\"$path\"") -> {
                stream(out, headers["icy-metadata"] == "1", path.removePrefix("/stream/"))
                input.read() // a stalled stream holds the connection until the client closes it
            }
            else -> respond(out, 404, "Not Found")
        }
    }

    private fun respond(out: OutputStream, code: Int, reason: String, type: String = "text/plain", body: ByteArray = reason.toByteArray()) {
        out.write(
            ("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(),
        )
        out.write(body)
        out.flush()
    }

    /** Writes the WAV header, then the tone until the client closes the connection or [stallAfterBytes] are written. */
    private fun stream(out: OutputStream, icy: Boolean, id: String) {
        val head = StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n")
        if (icy) head.append("icy-metaint: $metaInt\r\nicy-name: Stub Radio\r\n")
        out.write(head.append("\r\n").toString().toByteArray())
        val audio = IcyOutput(out, if (icy) metaInt else 0, id)
        audio.write(wavHeader())
        val chunk = ByteArray(SAMPLE_RATE / 10 * 2)
        var sample = 0L
        while (sample * 2 < stallAfterBytes) {
            for (i in 0 until chunk.size / 2) {
                val v = (sin(2 * PI * TONE_HZ * sample++ / SAMPLE_RATE) * 8000).toInt()
                chunk[2 * i] = v.toByte()
                chunk[2 * i + 1] = (v shr 8).toByte()
            }
            audio.write(chunk)
            out.flush()
        }
    }

    /** Passes audio bytes on, inserting a metadata block after every [metaInt] of them. */
    private inner class IcyOutput(private val out: OutputStream, private val metaInt: Int, private val id: String) {
        private var untilMeta = metaInt

        fun write(bytes: ByteArray) {
            var offset = 0
            while (offset < bytes.size) {
                val n = if (metaInt > 0) minOf(untilMeta, bytes.size - offset) else bytes.size - offset
                out.write(bytes, offset, n)
                offset += n
                if (metaInt > 0) {
                    untilMeta -= n
                    if (untilMeta == 0) {
                        writeMeta()
                        untilMeta = metaInt
                    }
                }
            }
        }

        private fun writeMeta() {
            val text = "StreamTitle='${(streamTitles[id] ?: streamTitle).replace("'", "`")}';".toByteArray()
            val blocks = (text.size + 15) / 16
            out.write(blocks)
            out.write(text.copyOf(blocks * 16))
        }
    }

    private fun wavHeader(): ByteArray {
        val dataSize = 0x7FFF0000
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(dataSize + 36).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataSize)
        return b.array()
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun daemon(name: String, body: () -> Unit) {
        Thread(body, name).apply { isDaemon = true }.start()
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val SAMPLE_RATE = 8000
        const val TONE_HZ = 440.0
    }
}

/** Starts the stand-in by hand: arguments are the port (default 8080) and the catalog file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val catalog = File(args.getOrNull(1) ?: "stubs/catalog.json")
    val server = StubRadioServer(port, catalog)
    println("Stub radio server: catalog at ${server.catalogUrl}, streams at ${server.baseUrl}/stream/<id>")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    CountDownLatch(1).await()
}
