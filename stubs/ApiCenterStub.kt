// Stands in for the API center (the licence server): `health`, the OSS index file in
// ApiCenterIndex's form, the access endpoint AccessPayloadSource calls -- which ALWAYS refuses
// (an AccessResult with valid false, sealed as the v1 envelope keyed by the domain) -- and the
// pairing relay `api/v1/public/pair/start|poll|complete` with real state.
package stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ApiCenterStub(
    /** How long a pairing stays open. */
    private val pairTtlSeconds: Int = 300,
) : StubServer("apicenter") {
    companion object {
        /** The refusal's message; AccessGate shows it as the lock reason. */
        const val REFUSAL = "该访问码未获授权"
        private val ENVELOPE_KEYS = setOf("v", "phPub", "nonce", "ct", "tag")
    }

    private class Pairing(val expiresAtMs: Long) {
        var sealed: JsonObject? = null
    }

    private val rnd = SecureRandom()
    private val pairs = ConcurrentHashMap<String, Pairing>()

    /** Domains the access endpoint was asked about, in order. */
    val accessRequests = CopyOnWriteArrayList<String>()

    /** The OSS index file listing this center's origin. */
    val indexUrl: String get() = "$baseUrl/index.json"

    fun start(): ApiCenterStub = apply { listen() }

    override fun route(req: Req) {
        val path = req.path.trim('/')
        if (req.method == "GET") when (path) {
            "health" -> req.data(buildJsonObject { put("ok", true) })
            "index.json" -> req.send(200, buildJsonObject { putJsonArray("origins") { add(baseUrl) } }.toString().encodeToByteArray())
            "api/v1/public/access" -> access(req)
        }
        if (req.method == "POST") when (path) {
            "api/v1/public/pair/start" -> {
                val id = ByteArray(12).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                pairs[id] = Pairing(System.currentTimeMillis() + pairTtlSeconds * 1000L)
                log("pairing $id opened for ${req.str("product_code") ?: "-"}")
                req.data(buildJsonObject { put("pair_id", id); put("expires_in", pairTtlSeconds) })
            }
            "api/v1/public/pair/poll" -> poll(req, req.str("pair_id").orEmpty())
            "api/v1/public/pair/complete" -> complete(req, req.str("pair_id").orEmpty())
        }
    }

    /** Always a refusal: the licence server grants nothing here. */
    private fun access(req: Req) {
        val domain = req.query["domain"].orEmpty().trim()
        if (domain.isEmpty()) return req.fail(400, "missing_domain", "domain is required")
        accessRequests += domain
        log("access check for '$domain': refused")
        val result = buildJsonObject {
            put("valid", false)
            put("valid_until", JsonNull)
            put("message", REFUSAL)
            putJsonArray("apis") {}
        }
        req.send(200, Sealing.sealV1(result.toString().encodeToByteArray(), domain).toString().encodeToByteArray())
    }

    /** pending until completed, then the sealed envelope exactly once; unknown or timed out → expired. */
    private fun poll(req: Req, id: String) {
        val p = pairs[id]
        val status = when {
            p == null -> "expired"
            System.currentTimeMillis() > p.expiresAtMs -> { pairs.remove(id); "expired" }
            p.sealed == null -> "pending"
            else -> "completed"
        }
        req.data(buildJsonObject {
            put("status", status)
            if (status == "completed") pairs.remove(id)?.sealed?.let { put("sealed", it) }
        })
    }

    private fun complete(req: Req, id: String) {
        val p = pairs[id]?.takeIf { System.currentTimeMillis() <= it.expiresAtMs }
            ?: return req.fail(404, "pair_not_found", "no open pairing $id")
        val sealed = req.body["sealed"] as? JsonObject
        if (sealed == null || !sealed.keys.containsAll(ENVELOPE_KEYS)) return req.fail(422, "bad_envelope", "sealed envelope missing")
        synchronized(p) {
            if (p.sealed != null) return req.fail(409, "already_completed", "pairing $id already completed")
            p.sealed = sealed
        }
        log("pairing $id completed")
        req.data(buildJsonObject { put("ok", true) })
    }
}
