// Not a stand-in itself: the plumbing the stand-ins in this folder share -- an HTTP server (the
// JDK's com.sun.net.httpserver) on 127.0.0.1 at a port chosen at start, the JSON replies, and
// static files served with Range and ETag/304.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

abstract class StubServer(private val name: String) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** `http://127.0.0.1:PORT`; valid between start and stop. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("$name stub not started")}"

    /** Answers one request; a request left unanswered gets 404. */
    protected abstract fun route(req: Req)

    protected fun listen() {
        val exec = Executors.newCachedThreadPool { r -> Thread(r, "$name-stub").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = exec
        s.createContext("/") { ex ->
            val req = Req(ex)
            try {
                route(req)
                if (!req.answered) req.fail(404, "not_found", "no such endpoint: ${req.path}")
            } catch (t: Throwable) {
                log("${req.method} ${req.path} failed: $t")
                if (!req.answered) req.fail(500, "internal", t.message ?: t::class.simpleName.orEmpty())
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        pool = exec
        log("listening on $baseUrl")
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    protected fun log(msg: String) = println("[$name] $msg")

    /** One request and its answer. */
    class Req(private val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        /** The JSON body; an empty object when it is absent or not an object. */
        val body: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
                .getOrElse { JsonObject(emptyMap()) }
        }
        var answered = false
            private set

        fun header(name: String): String? = ex.requestHeaders.getFirst(name)

        /** A string field of the body; null when absent or not a primitive. */
        fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull

        fun send(status: Int, bytes: ByteArray, type: String = "application/json; charset=utf-8") {
            answered = true
            ex.responseHeaders.set("Content-Type", type)
            if (method == "HEAD" || status == 304 || bytes.isEmpty()) {
                if (method == "HEAD") ex.responseHeaders.set("Content-Length", bytes.size.toString())
                ex.sendResponseHeaders(status, -1)
            } else {
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }

        /** 200 with `{"data": data}`. */
        fun data(data: JsonElement) = send(200, buildJsonObject { put("data", data) }.toString().encodeToByteArray())

        /** A failure as the gateway gives it: non-2xx with `{"error", "reason"}`. */
        fun fail(status: Int, error: String, reason: String) = send(
            status,
            buildJsonObject { put("error", error); put("reason", reason) }.toString().encodeToByteArray(),
        )

        /** A static file: ETag (If-None-Match → 304), a single `Range` (206 / 416), HEAD. */
        fun file(bytes: ByteArray, type: String) {
            val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }.take(32) + "\""
            val h = ex.responseHeaders
            h.set("ETag", etag)
            h.set("Accept-Ranges", "bytes")
            if (header("If-None-Match")?.split(',')?.any { it.trim() == etag } == true) return send(304, ByteArray(0), type)
            val size = bytes.size.toLong()
            val m = header("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            if (m == null || m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty()) return send(200, bytes, type)
            val (a, b) = m.destructured
            val start = if (a.isEmpty()) (size - b.toLong()).coerceAtLeast(0) else a.toLong()
            val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
            if (start >= size || start > end) {
                h.set("Content-Range", "bytes */$size")
                return send(416, ByteArray(0), type)
            }
            h.set("Content-Range", "bytes $start-$end/$size")
            send(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type)
        }
    }
}
