package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import win.nextbit.anynetgo.shared.config.NodeMetaDecode
import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.DeviceConfigV2
import win.nextbit.anynetgo.shared.devicebind.NoCertReport
import win.nextbit.anynetgo.shared.model.AppConfig

class GatewayClient(
    private val client: String?,
) {

    private companion object {
        /**
         * One shared empty body for requests that take no parameters.
         */
        val EMPTY: JsonObject = JsonObject(emptyMap())
    }

    suspend fun fetchConfigV2(
        session: Session,
        cert: String,
        clientEphPublic65: ByteArray,
        coreVersion: String,
        devicePublic65: ByteArray? = null,
        plat: String = "",
        appVersion: String = "",
        noCert: NoCertReport? = null,
    ): DeviceConfigV2.EnvelopeV2 {
        val body = buildJsonObject {
            put("core_version", coreVersion)
            put("epk_c", CryptoPrimitives.base64Encode(clientEphPublic65))
        }
        val headers = buildMap {
            put("X-Device-Cert", cert)
            // Optional headers are added only when they have a value, so an empty header is never
            // sent.
            if (devicePublic65 != null) put("X-Device-Pub", CryptoPrimitives.base64Encode(devicePublic65))
            if (plat.isNotBlank()) put("X-Device-Plat", plat)
            if (appVersion.isNotBlank()) put("X-App-Version", cutHeaderValue(appVersion))
            // The reason header goes with every no-cert report. The detail header is added only
            // when the detail is not blank.
            if (noCert != null) {
                put("X-NoCert-Reason", noCert.reason.code)
                if (noCert.detail.isNotBlank()) put("X-NoCert-Detail", cutHeaderValue(noCert.detail))
            }
        }
        val d = postJson("config", body, session.token, ConfigEnvelopeV2Dto.serializer(), headers)
        // A reply without a version is rejected outright. Every other field goes through
        // fetchConfigV2B64 and is checked by field name.
        val v = d.v ?: throw GatewayException.BadResponse()
        return DeviceConfigV2.EnvelopeV2(
            v = v,
            kid = fetchConfigV2B64(this, d.kid, "kid"),
            skid = fetchConfigV2B64(this, d.skid, "skid"),
            epk = fetchConfigV2B64(this, d.epk, "epk"),
            salt = fetchConfigV2B64(this, d.salt, "salt"),
            nonce = fetchConfigV2B64(this, d.nonce, "nonce"),
            tag = fetchConfigV2B64(this, d.tag, "tag"),
            ciphertext = fetchConfigV2B64(this, d.ciphertext, "ciphertext"),
            sig = fetchConfigV2B64(this, d.sig, "sig"),
            grace = d.grace,
            // An undecodable signing key is treated as absent.
            signPub = d.signPub?.let { runCatching { CryptoPrimitives.base64Decode(it) }.getOrNull() },
        )
    }

    suspend fun fetchNodeTags(session: Session, lang: String? = null): NodeTagsResult {
        // A null or blank language sends an empty body, so the server never receives a "lang" key.
        val body = if (lang.isNullOrBlank()) EMPTY
        else JsonObject(mapOf("lang" to JsonPrimitive(lang)))
        val r = postJson(
            "node-tags",
            body,
            session.token,
            NodeTagsResponse.serializer(),
        )
        return NodeTagsResult(
            tags = NodeMetaDecode.tags(r.tags),
            nodes = NodeMetaDecode.nodes(r.nodes),
        )
    }

    suspend fun fetchSubscription(session: Session): Subscription =
        postJson("subscription", EMPTY, session.token, SubscriptionDto.serializer()).toModel()

    suspend fun verifyLogPassword(session: Session, password: String): Boolean {
        val body = buildJsonObject { put("password", password) }
        val ok = postJson("verify-log-password", body, session.token, OkResponse.serializer())
        // Only an explicit true counts as verified; a missing or false "ok" field yields false.
        return ok.ok == true
    }

    suspend fun deleteAccount(session: Session, password: String, lang: String) {
        val body = buildJsonObject {
            put("password", password)
            put("lang", lang)
        }
        // The "ok" field of the reply is not checked here.
        postJson("delete-account", body, session.token, OkResponse.serializer())
    }

    suspend fun fetchAppConfig(): AppConfig {
        val element = fetchAppConfigJson()
        // A null result from decodeTolerant becomes BadResponse, so callers never receive a null
        // config.
        return AppConfig.decodeTolerant(element) ?: throw GatewayException.BadResponse()
    }

    suspend fun fetchAppConfigJson(): JsonElement = getJson(
        path = "app-config",
        deserializer = JsonElement.serializer(),
        query = clientQuery(),
    )

}
