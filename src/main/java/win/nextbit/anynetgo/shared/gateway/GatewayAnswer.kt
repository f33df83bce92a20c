package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * gateway-likeness classification of a discovery probe response, see
 * [classifyGatewayAnswer].
 *
 * Classified as [NOT_GATEWAY]:
 *  - `3xx`
 *  - `404` / `405` / `410` / `501`
 *  - `403` whose body doesn't parse as a JSON object or array
 *  - `2xx` whose body isn't a JSON object with a non-null `data` field
 *
 * A `2xx` with a non-null `data` field is [OK]; every other status (e.g. 401,
 * 403 with a JSON body, 5xx) is [GATEWAY], a gateway-like host.
 */
enum class GatewayAnswer { OK, NOT_GATEWAY, GATEWAY }

fun classifyGatewayAnswer(status: Int, text: String): GatewayAnswer {
    // These statuses return before any body is parsed.
    if (status in 300..399 || status == 404 || status == 405 || status == 410 || status == 501) {
        return GatewayAnswer.NOT_GATEWAY
    }
    // A 403 with a JSON object or array body falls through to GATEWAY; any other 403 body, even an
    // empty one, is NOT_GATEWAY.
    if (status == 403) {
        val body = strictParse(text)
        if (body !is JsonObject && body !is JsonArray) {
            return GatewayAnswer.NOT_GATEWAY
        }
    }
    return if (status in 200..299) {
        val parsed = strictParse(text) as? JsonObject
        // "data": null counts as absent, and a non-object or unparseable body gives NOT_GATEWAY.
        val hasData = parsed?.get("data") != null && parsed?.get("data") !is JsonNull
        if (hasData) GatewayAnswer.OK else GatewayAnswer.NOT_GATEWAY
    } else {
        GatewayAnswer.GATEWAY
    }
}

/**
 * Parse errors yield null instead of throwing.
 */
private fun strictParse(text: String): JsonElement? = runCatching { Json.parseToJsonElement(text) }.getOrNull()
