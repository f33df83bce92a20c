/*
 * Runs a three-step pairing exchange over JSON POST requests. start returns a pair id and its
 * lifetime. poll reports the pairing status and, once completed, a decoded sealed envelope.
 * complete submits an envelope for a pair id. All three go through the private post helper, which
 * takes the base URL from the resolver when it yields one, rejects non-2xx replies and unwraps the
 * reply's "data" object.
 */
package win.nextbit.anynetgo.shared.pairing

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * Pairing client for the public pair endpoints:
 *   POST api/v1/public/pair/start    → { pair_id, expires_in }
 *   POST api/v1/public/pair/poll     → { status, sealed? }
 *   POST api/v1/public/pair/complete
 */
class PairingClient(
    private val httpClient: HttpClient,
    private val baseUrl: String = "https://pairing-api.example",
    private val productCode: String = "PRODUCT_CODE_PLACEHOLDER",
    private val resolver: ApiCenterResolver? = null,
    private val json: Json = ApiJson.lenient,
) {
    data class StartResult(val pairID: String, val expiresIn: Int)
    data class PollResult(val status: PollStatus, val sealed: SealedEnvelope?)
    enum class PollStatus { PENDING, COMPLETED, EXPIRED }

    suspend fun start(): StartResult {
        val resp = post("api/v1/public/pair/start", buildJsonObject {
            put("product_code", productCode)
        })
        // A missing or non-object "data" reply makes resp null, so it fails here too, as does an
        // empty pair_id.
        val pairID = resp?.get("pair_id")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("pair/start: missing pair_id")
        // Defaults to 300 when expires_in is absent or not an integer, so "abc" gives 300.
        val expiresIn = resp["expires_in"]?.jsonPrimitive?.intOrNull() ?: 300
        return StartResult(pairID, expiresIn)
    }

    suspend fun poll(pairID: String): PollResult {
        val resp = post("api/v1/public/pair/poll", buildJsonObject {
            put("pair_id", pairID)
        }) ?: throw IllegalStateException("pair/poll: missing data")

        val statusStr = resp["status"]?.jsonPrimitive?.contentOrNull
        // Any other status, including a missing one, is treated as PENDING.
        val status = when (statusStr) {
            "completed" -> PollStatus.COMPLETED
            "expired"   -> PollStatus.EXPIRED
            else        -> PollStatus.PENDING
        }
        // The envelope is decoded only for COMPLETED. A completed reply without an object "sealed"
        // field still gives a null envelope.
        val sealed = if (status == PollStatus.COMPLETED) {
            val sealedObj = resp["sealed"] as? JsonObject
            sealedObj?.let { json.decodeFromJsonElement(SealedEnvelope.serializer(), it) }
        } else null
        return PollResult(status, sealed)
    }

    /**
     * The reply body is ignored, and only a non-2xx status raises.
     */
    suspend fun complete(pairID: String, sealed: SealedEnvelope) {
        post("api/v1/public/pair/complete", buildJsonObject {
            put("pair_id", pairID)
            put("sealed", json.encodeToJsonElement(SealedEnvelope.serializer(), sealed))
        })
    }

    // ─── Helper ──────────────────────────────────────────────────

    private suspend fun post(path: String, body: JsonObject): JsonObject? {
        val base = resolver?.resolve() ?: baseUrl
        val url = "${base.trimEnd('/')}/$path"
        val resp = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        if (resp.status.value !in 200..299) {
            throw IllegalStateException("HTTP ${resp.status.value}")
        }
        val text = resp.bodyAsText()
        val parsed = json.parseToJsonElement(text)
        // Malformed JSON throws from parseToJsonElement, but a non-object top level or a
        // non-object "data" returns null.
        val obj = parsed as? JsonObject ?: return null
        return obj["data"] as? JsonObject
    }
}

/**
 * Parses the primitive's text, so both 300 and "300" give 300, while 300.5 gives null.
 */
private fun JsonPrimitive.intOrNull(): Int? = content.toIntOrNull()
