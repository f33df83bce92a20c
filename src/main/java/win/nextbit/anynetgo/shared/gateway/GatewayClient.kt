/*
 * Calls a gateway's JSON API over Ktor. Each public call builds a JSON body, or a query for the
 * one GET, and sends it through postJson or getJson. Those run it against each candidate base in
 * turn via withFailover, sort the reply with checkAnswer, and unwrap the envelope's `data` into a
 * private DTO that is then mapped to a model. login and register yield the Session whose token
 * later calls send as a Bearer header. Failures surface as GatewayException subtypes: Network,
 * BadResponse, Http or AllUnreachable. onWorking learns which base answered.
 */
package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import win.nextbit.anynetgo.shared.config.NodeMetaDecode
import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.crypto.ConfigCrypto
import win.nextbit.anynetgo.shared.crypto.ConfigEnvelope
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.DeviceConfigV2
import win.nextbit.anynetgo.shared.devicebind.NoCertReport
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * 网关客户端。
 */
class GatewayClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json = ApiJson.lenient,
    private val fallbackBases: List<String> = emptyList(),
    private val failover: Boolean = true,
    private val onWorking: ((String) -> Unit)? = null,
    private val client: String? = null,
) {
    /** Primary base followed by the fallback bases; only the primary when failover is off. */
    private val bases: List<String> =
        if (!failover) listOf(baseUrl) else listOf(baseUrl) + fallbackBases.filter { it != baseUrl }

    /**
     * No bearer is sent. toSession rejects an empty or missing token with BadResponse and a
     * missing sub_token with MissingSubToken, so a returned Session carries both.
     */
    suspend fun login(username: String, password: String): Session {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }
        return postJson("login", body, null, LoginResponse.serializer()).toSession()
    }

    /**
     * Fetches the encrypted sing-box config and returns it as plaintext,
     * decrypted with the session's subToken.
     */
    suspend fun fetchSingBoxConfig(session: Session, coreVersion: String): String {
        // toEnvelope base64-decodes the four wire fields, turning any decode failure into
        // BadResponse. The plaintext bytes from ConfigCrypto.decrypt, keyed by subToken, are read
        // as UTF-8.
        val envelope = fetchConfigEnvelopeDto(session, coreVersion)
        return ConfigCrypto.decrypt(envelope.toEnvelope(), session.subToken).decodeToString()
    }

    /**
     * Unlike fetchSingBoxConfig, this hands the four strings on exactly as received, with no
     * base64 decoding and no decryption.
     */
    suspend fun fetchConfigEnvelope(session: Session, coreVersion: String): EncryptedConfigEnvelope {
        val envelope = fetchConfigEnvelopeDto(session, coreVersion)
        return EncryptedConfigEnvelope(
            envelope.salt,
            envelope.nonce,
            envelope.tag,
            envelope.ciphertext,
        )
    }

    /**
     * Both v1 config fetches post to "config" with a body holding only core_version; fetchConfigV2
     * uses the same path with a richer body and headers.
     */
    private suspend fun fetchConfigEnvelopeDto(session: Session, coreVersion: String): ConfigEnvelopeDto {
        val body = buildJsonObject { put("core_version", coreVersion) }
        return postJson("config", body, session.token, ConfigEnvelopeDto.serializer())
    }

    /**
     * Registers the device public key, with an optional key-attestation chain,
     * and returns the issued certificate decoded from its base64 form.
     */
    suspend fun registerDevice(
        session: Session,
        devicePublic65: ByteArray,
        plat: String,
        name: String,
        attestationChain: List<ByteArray>? = null,
    ): ByteArray {
        // The public key and each attestation certificate go out as base64. attest_type and the
        // attest array are added together and only for a non-empty chain, so null and an empty
        // list produce the same body.
        val body = buildJsonObject {
            put("pub", CryptoPrimitives.base64Encode(devicePublic65))
            put("plat", plat)
            put("name", name)
            if (!attestationChain.isNullOrEmpty()) {
                put("attest_type", "key_attestation")
                putJsonArray("attest") {
                    for (cert in attestationChain) add(CryptoPrimitives.base64Encode(cert))
                }
            }
        }
        val response = postJson("register-device", body, session.token, RegisterDeviceDto.serializer())
        // A reply without cert_enc, or one whose cert_enc is not valid base64, ends in
        // BadResponse. The caller therefore gets either certificate bytes or an exception.
        val enc = response.certEnc ?: throw GatewayException.BadResponse()
        return runCatching { CryptoPrimitives.base64Decode(enc) }.getOrElse { throw GatewayException.BadResponse() }
    }

    /**
     * Asks for the v2 config by sending the client's ephemeral public key as epk_c, with the
     * device identity in headers. The reply decodes into an all-optional DTO that is checked field
     * by field below.
     */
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
        // X-Device-Cert is always sent; the other headers only when present or non-blank. Free
        // text goes through cutHeaderValue, so "1.2\r\n" becomes "1.2  " and then trims to "1.2",
        // and no value exceeds 200 characters.
        val headers = buildMap {
            put("X-Device-Cert", cert)
            if (devicePublic65 != null) put("X-Device-Pub", CryptoPrimitives.base64Encode(devicePublic65))
            if (plat.isNotBlank()) put("X-Device-Plat", plat)
            if (appVersion.isNotBlank()) put("X-App-Version", cutHeaderValue(appVersion))
            if (noCert != null) {
                // The reason code is sent as-is; only the detail text is cleaned.
                put("X-NoCert-Reason", noCert.reason.code)
                if (noCert.detail.isNotBlank()) put("X-NoCert-Detail", cutHeaderValue(noCert.detail))
            }
        }
        // These headers are added in postRawOn after Content-Type and Authorization.
        val d = postJson("config", body, session.token, ConfigEnvelopeV2Dto.serializer(), headers)
        // A reply without a version is rejected outright. Every other field goes through
        // requiredBase64.
        val v = d.v ?: throw GatewayException.BadResponse()
        // The wire field epk becomes epkS here. A missing or undecodable field ends in
        // BadResponse, while grace is false when absent.
        return DeviceConfigV2.EnvelopeV2(
            v = v,
            kid = requiredBase64(d.kid),
            skid = requiredBase64(d.skid),
            epkS = requiredBase64(d.epk),
            salt = requiredBase64(d.salt),
            nonce = requiredBase64(d.nonce),
            tag = requiredBase64(d.tag),
            ciphertext = requiredBase64(d.ciphertext),
            sig = requiredBase64(d.sig),
            grace = d.grace,
            // An undecodable signing key is treated as absent.
            signPubFromWire = d.signPub?.let { runCatching { CryptoPrimitives.base64Decode(it) }.getOrNull() },
        )
    }

    /**
     * A null or blank lang sends "{}", otherwise {"lang": lang}. tags and nodes stay raw JSON
     * until NodeMetaDecode reads them.
     */
    suspend fun fetchNodeTags(session: Session, lang: String? = null): NodeTagsResult {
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

    /**
     * Posts an empty body. toModel truncates the seconds fields to whole seconds.
     */
    suspend fun fetchSubscription(session: Session): Subscription =
        postJson("subscription", EMPTY, session.token, SubscriptionDto.serializer()).toModel()

    /**
     * Returns true only for an explicit ok:true; a missing or false ok gives false. Gateway and
     * transport errors propagate as exceptions, not as false.
     */
    suspend fun verifyLogPassword(session: Session, password: String): Boolean {
        val body = buildJsonObject { put("password", password) }
        val response = postJson("verify-log-password", body, session.token, OkResponse.serializer())
        return response.ok == true
    }

    /**
     * The reply's ok field is not inspected; success means postJson did not throw.
     */
    suspend fun deleteAccount(session: Session, password: String, lang: String) {
        val body = buildJsonObject {
            put("password", password)
            put("lang", lang)
        }
        postJson("delete-account", body, session.token, OkResponse.serializer())
    }

    /**
     * A tolerant decode that yields null is reported as BadResponse.
     */
    suspend fun fetchAppConfig(): AppConfig {
        val element = fetchAppConfigJson()
        return AppConfig.decodeTolerant(element) ?: throw GatewayException.BadResponse()
    }

    /**
     * The only GET call, sent without a bearer. client=... is appended when a non-blank client is
     * configured, and envelope data is returned as raw JSON.
     */
    suspend fun fetchAppConfigJson(): JsonElement = getJson(
        path = "app-config",
        deserializer = JsonElement.serializer(),
        query = clientQuery(),
    )

    /** `panel-sso` 换面板单点票据。 */
    suspend fun fetchPanelTicket(session: Session): PanelTicket =
        postJson("panel-sso", EMPTY, session.token, PanelTicketDto.serializer()).toModel()

    /** `ui-ticket`：获取鉴权票据。失败向上抛。 */
    suspend fun fetchUiTicket(session: Session): String =
        postJson("ui-ticket", EMPTY, session.token, UiTicketDto.serializer(), query = clientQuery()).ticket

    /** `notice-summary`：404 或响应无法解析视为不支持，其它失败视为失败，取消照常抛出。 */
    suspend fun fetchNoticeSummary(session: Session): NoticeSummary =
        try {
            // The catch order matters. Specific GatewayException types come first, then coroutine
            // cancellation is rethrown rather than swallowed by the final Throwable branch. Any
            // other error, AllUnreachable included, maps to Failed.
            val dto = postJson("notice-summary", EMPTY, session.token, NoticeSummaryDto.serializer(), query = clientQuery())
            // latestAt may be null when the gateway omits latest_at.
            NoticeSummary.Answered(dto.latestAt)
        } catch (http: GatewayException.Http) {
            // Only 404 means the endpoint is missing. Other statuses, such as a 401 rethrown by
            // withFailover, count as Failed.
            if (http.status == 404) NoticeSummary.Unsupported else NoticeSummary.Failed
        } catch (bad: GatewayException.BadResponse) {
            NoticeSummary.Unsupported
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            NoticeSummary.Failed
        }

    /** 非空白的 client 标识拼成 `client=...` 查询串，否则为 null。 */
    private fun clientQuery(): String? = client?.takeIf { it.isNotBlank() }?.let { "client=$it" }

    /**
     * scene is omitted only when null; an empty string is still sent.
     */
    suspend fun sendEmailCode(email: String, scene: String? = null) {
        val body = buildJsonObject {
            put("email", email)
            if (scene != null) put("scene", scene)
        }
        postJson("send-email-code", body, null, OkResponse.serializer())
    }

    /**
     * The email is sent under "username". An invite code that is null or empty is left out.
     */
    suspend fun register(email: String, password: String, emailCode: String, inviteCode: String?): Session {
        val body = buildJsonObject {
            put("username", email)
            put("password", password)
            put("email_code", emailCode)
            if (!inviteCode.isNullOrEmpty()) put("invite_code", inviteCode)
        }
        return postJson("register", body, null, LoginResponse.serializer()).toSession()
    }

    /**
     * The new password travels under the same "password" key that login uses.
     */
    suspend fun forgotPassword(email: String, emailCode: String, newPassword: String) {
        val body = buildJsonObject {
            put("username", email)
            put("email_code", emailCode)
            put("password", newPassword)
        }
        postJson("forgot", body, null, OkResponse.serializer())
    }

    /**
     * The GET counterpart of postJson. The same failover, answer classification and envelope
     * decoding apply.
     */
    private suspend fun <T> getJson(path: String, deserializer: KSerializer<T>, query: String? = null): T =
        withFailover { base ->
            // Only transport failures become Network errors; answer checking and decoding happen outside.
            val (status, body) = try {
                val response = httpClient.get(url(base, path, query))
                // The body is read inside the try, so a failure while reading it also becomes
                // Network and can move failover to the next base.
                response.status.value to response.bodyAsText()
            } catch (gateway: GatewayException) {
                throw gateway
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Throwable) {
                throw GatewayException.Network(t)
            }
            // Placed outside the try, so NotAGateway from checkAnswer reaches withFailover as
            // itself instead of being turned into Network.
            decodeEnvelope(checkAnswer(status, body), deserializer)
        }

    /** Ответ кандидата не от шлюза; [original] — ошибка, пробрасываемая без перебора кандидатов. */
    private class NotAGateway(val original: GatewayException) : Exception(original.message)

    /**
     * Отправляет POST с JSON-телом по кандидатам через [withFailover] и декодирует конверт ответа в [T].
     */
    private suspend fun <T> postJson(
        path: String,
        body: JsonObject,
        bearer: String?,
        deserializer: KSerializer<T>,
        extraHeaders: Map<String, String> = emptyMap(),
        query: String? = null,
    ): T = withFailover { base ->
        decodeEnvelope(postRawOn(base, path, body, bearer, extraHeaders, query), deserializer)
    }

    /**
     * Sends one POST to one base and returns the body text only when checkAnswer accepts it.
     * Failover across bases is left to the caller.
     */
    private suspend fun postRawOn(
        base: String,
        path: String,
        body: JsonObject,
        bearer: String?,
        extraHeaders: Map<String, String>,
        query: String? = null,
    ): String {
        val (status, text) = try {
            val response = httpClient.post(url(base, path, query)) {
                contentType(ContentType.Application.Json)
                // bearer is null for login, register, send-email-code and forgot, so those
                // requests carry no Authorization header.
                if (bearer != null) header(HttpHeaders.Authorization, "Bearer $bearer")
                extraHeaders.forEach { (k, v) -> header(k, v) }
                // JsonObject.toString() yields the JSON text of the body.
                setBody(body.toString())
            }
            response.status.value to response.bodyAsText()
        } catch (t: GatewayException) {
            throw t
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // Любой сбой транспорта или чтения тела — [GatewayException.Network]; переходить ли
            // к следующему кандидату, решает [withFailover].
            throw GatewayException.Network(t)
        }
        // Kept outside the try: NotAGateway is not a GatewayException, so inside it would fall
        // into the Throwable branch and become Network.
        return checkAnswer(status, text)
    }

    /** Классифицирует ответ кандидата: [GatewayAnswer.OK] → тело; [GatewayAnswer.NOT_GATEWAY] →
     *  [NotAGateway] (для 2xx — BadResponse, иначе HTTP-ошибка); [GatewayAnswer.GATEWAY] →
     *  [GatewayException.Http] как отказ самого шлюза. */
    private fun checkAnswer(status: Int, text: String): String = when (classifyGatewayAnswer(status, text)) {
        GatewayAnswer.OK -> text
        // A 2xx reply that is not a gateway answer is unusable as data, so it becomes BadResponse.
        // A non-2xx reply keeps its status plus any error and reason fields. Both are wrapped so
        // withFailover can try the next base.
        GatewayAnswer.NOT_GATEWAY -> throw if (status in 200..299) {
            NotAGateway(GatewayException.BadResponse())
        } else {
            NotAGateway(GatewayException.Http(status, errorCodeOf(text), fieldOf(text, "reason")))
        }
        // The gateway itself refused. withFailover rethrows this at once unless it is a 401 with
        // failover on.
        GatewayAnswer.GATEWAY -> throw GatewayException.Http(status, errorCodeOf(text), fieldOf(text, "reason"))
    }

    /**
     * Исполняет [block] по кандидатам: успех → [onWorking] фиксирует рабочий кандидат;
     * [GatewayException.Network] → следующий кандидат; [NotAGateway] → следующий кандидат при
     * failover, иначе пробрасывается [NotAGateway.original]; HTTP 401 при failover → следующий
     * кандидат, любая другая HTTP-ошибка пробрасывается сразу.
     * При исчерпании: 401 пробрасывается, если его дал первый кандидат или 401 ответили все;
     * иначе — [GatewayException.AllUnreachable] с последней сетевой ошибкой.
     */
    private suspend fun <T> withFailover(block: suspend (base: String) -> T): T {
        // Loop state shared by the catches and used after the loop to choose between rethrowing a
        // 401 and throwing AllUnreachable.
        var lastNetwork: GatewayException.Network? = null
        var lastUnauthorized: GatewayException.Http? = null
        var unauthorizedCount = 0
        // Кандидаты, ответившие не-гейтом.
        var nonGatewayCount = 0
        // Все сетевые сбои были уровня коннекта.
        var allConnectLevel = true
        // 401 ответил первый кандидат.
        var firstUnauthorized = false
        // Candidates are tried in order, primary first. With failover off the list holds only the
        // primary, so a Network error ends in AllUnreachable of size 1.
        for ((index, base) in bases.withIndex()) {
            try {
                val result = block(base)
                // Called only after block has fully succeeded, decoding included, and with the
                // base that produced the result.
                onWorking?.invoke(base)
                return result
            } catch (t: GatewayException.Network) {
                lastNetwork = t
                // A single network failure that is not connect-level clears allConnectLevel for
                // the whole run.
                if (!t.isConnectLevel()) allConnectLevel = false
            } catch (na: NotAGateway) {
                // Without failover the underlying BadResponse or Http is thrown unwrapped. With
                // failover it is counted and recorded as the last network error; allConnectLevel
                // is left as it is.
                if (!failover) throw na.original
                nonGatewayCount++
                lastNetwork = GatewayException.Network(na.original)
            } catch (t: GatewayException.Http) {
                // With failover a 401 moves on to the next base; every other Http status, and any
                // 401 when failover is off, is thrown immediately.
                if (t.status == 401 && failover) {
                    unauthorizedCount++
                    lastUnauthorized = t
                    if (index == 0) firstUnauthorized = true
                } else {
                    throw t
                }
            }
        }
        // With bases [A, B, C]: a 401 from A plus network errors from B and C rethrows A's 401. A
        // network error from A, a 401 from B and a network error from C gives AllUnreachable
        // instead. A 401 from all three rethrows C's.
        if (unauthorizedCount > 0 && (firstUnauthorized || unauthorizedCount == bases.size)) {
            throw lastUnauthorized!!
        }
        // The final flag is true only when every network failure was connect-level and no base
        // answered 401.
        val last = lastNetwork ?: GatewayException.Network(IllegalStateException("no gateway candidates"))
        throw GatewayException.AllUnreachable(
            bases.size,
            last,
            nonGatewayCount,
            allConnectLevel && unauthorizedCount == 0,
        )
    }

    // True when this throwable or one of its first causes is a connect-level failure.
    private fun Throwable.isConnectLevel(): Boolean =
        generateSequence(this) { it.cause }
            .take(8)
            .any { it::class.simpleName in CONNECT_LEVEL }

    /**
     * The gateway's error code is read from the "error" field of the reply body.
     */
    private fun errorCodeOf(text: String): String? = fieldOf(text, "error")

    // A field value by key from a flat JSON object, else null.
    private fun fieldOf(
        text: String,
        key: String,
    ): String? =
        try {
            // Returns null for any parse failure, a body that is not an object, a non-primitive
            // value or JSON null. A number comes back as its text, so {"error": 42} gives "42".
            json.parseToJsonElement(text).jsonObject[key]?.jsonPrimitive?.contentOrNull
        } catch (e: Throwable) {
            null
        }

    private fun <T> decodeEnvelope(
        text: String,
        deserializer: KSerializer<T>,
    ): T =
        try {
            // The reply must be an object whose "data" matches the given serializer. Any mismatch,
            // including a missing required DTO field, becomes BadResponse.
            json.decodeFromString<ApiEnvelope<T>>(ApiEnvelope.serializer(deserializer), text).data
        } catch (e: Throwable) {
            throw GatewayException.BadResponse()
        }

    /**
     * URL assembly from base, path and optional query is handled entirely by GatewayEndpointUrl.
     */
    private fun url(base: String, path: String, query: String? = null): String =
        GatewayEndpointUrl.endpoint(base, path, query)

    /**
     * Every reply body is unwrapped through this single "data" field.
     */
    @Serializable
    private class ApiEnvelope<T>(val data: T)

    /**
     * requiredBase64 and cutHeaderValue are used only by fetchConfigV2. isConnectLevel compares
     * simple class names against CONNECT_LEVEL along at most eight links of the cause chain.
     */
    private companion object {
        // Serializes as "{}" and serves as the body of every call that sends no parameters.
        val EMPTY = JsonObject(emptyMap())

        /** Exception class names that mean the host/server is unreachable. */
        val CONNECT_LEVEL = setOf(
            "UnknownHostException", "UnresolvedAddressException", "ConnectException",
            "NoRouteToHostException", "PortUnreachableException", "ConnectTimeoutException",
            "SSLHandshakeException",
        )

        /** Longest value [cutHeaderValue] lets through. */
        const val MAX_HEADER_VALUE = 200

        /** A required base64 v2 field as bytes; missing or undecodable → [GatewayException.BadResponse]. */
        fun requiredBase64(value: String?): ByteArray =
            value?.let { runCatching { CryptoPrimitives.base64Decode(it) }.getOrNull() }
                ?: throw GatewayException.BadResponse()

        /** A value safe for an HTTP header: control characters (CR/LF included) become spaces, length bounded. */
        fun cutHeaderValue(value: String): String =
            value.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim().take(MAX_HEADER_VALUE)
    }

    // The wire config envelope before base64 decode: .data { salt, nonce, tag, ciphertext }.
    @Serializable
    private class ConfigEnvelopeDto(
        val salt: String,
        val nonce: String,
        val tag: String,
        val ciphertext: String,
    ) {
        /**
         * The four fields are non-null in the DTO, so a missing one already fails in
         * decodeEnvelope. This step only catches invalid base64.
         */
        fun toEnvelope(): ConfigEnvelope =
            try {
                ConfigEnvelope(
                    salt = CryptoPrimitives.base64Decode(salt),
                    nonce = CryptoPrimitives.base64Decode(nonce),
                    tag = CryptoPrimitives.base64Decode(tag),
                    ciphertext = CryptoPrimitives.base64Decode(ciphertext),
                )
            } catch (e: Throwable) {
                throw GatewayException.BadResponse()
            }
    }

    /**
     * The v2 envelope DTO is private, so only this class can read or build that wire form; a missing
     * grace decodes as false.
     */
    // Wire form of a v2 config envelope; every field is optional.
    @Serializable
    private class ConfigEnvelopeV2Dto(
        val v: Int? = null,
        val kid: String? = null,
        val skid: String? = null,
        val epk: String? = null,
        val salt: String? = null,
        val nonce: String? = null,
        val tag: String? = null,
        val ciphertext: String? = null,
        val sig: String? = null,
        val grace: Boolean = false,
        @SerialName("sign_pub") val signPub: String? = null,
    )

    /**
     * Both fields are optional, so a reply like {"data":{"token":"t"}} decodes and then fails in
     * toSession with MissingSubToken rather than BadResponse.
     */
    @Serializable
    private class LoginResponse(
        val token: String? = null,
        @SerialName("sub_token") val subToken: String? = null,
    ) {
        fun toSession(): Session = Session(
            token = token.orEmpty().ifEmpty { throw GatewayException.BadResponse() },
            subToken = subToken.orEmpty().ifEmpty { throw GatewayException.MissingSubToken() },
        )
    }

    /**
     * Kept as raw JSON so NodeMetaDecode can decide how to read tags and nodes.
     */
    @Serializable
    private class NodeTagsResponse(
        val tags: JsonElement? = null,
        val nodes: JsonElement? = null,
    )

    /**
     * latest_at is optional and passes straight into NoticeSummary.Answered.
     */
    @Serializable
    private class NoticeSummaryDto(
        @SerialName("latest_at") val latestAt: Long? = null,
    )

    /**
     * cert_enc is optional here so its absence can be reported as BadResponse in registerDevice.
     */
    @Serializable
    private class RegisterDeviceDto(
        @SerialName("cert_enc") val certEnc: String? = null,
    )

    /**
     * Shared by calls whose reply only matters for success; ok is read only by verifyLogPassword.
     */
    @Serializable private class OkResponse(val ok: Boolean? = null)

    /**
     * method and url are required, so a reply missing either fails decoding and becomes
     * BadResponse. The other fields pass through as received, null included.
     */
    @Serializable
    private class PanelTicketDto(
        val method: String,
        val url: String,
        val urls: List<String>? = null,
        val storage: Map<String, String>? = null,
        @SerialName("browserUrl") val browserUrl: String? = null,
    ) {
        fun toModel(): PanelTicket = PanelTicket(method, url, urls, storage, browserUrl)
    }

    /** 订阅信息响应;时间字段为秒级浮点数,转换为模型时截断为 Long。 */
    @Serializable
    private class SubscriptionDto(
        val email: String? = null,
        @SerialName("plan_name") val planName: String? = null,
        val used: Long = 0,
        val total: Long = 0,
        @SerialName("expired_at") val expiredAt: Double? = null,
        @SerialName("reset_at") val resetAt: Double? = null,
    ) {
        /**
         * toLong truncates toward zero, so 12.9 seconds becomes 12. A missing timestamp stays
         * null, and missing used or total become 0.
         */
        fun toModel(): Subscription = Subscription(
            email = email,
            planName = planName,
            used = used,
            total = total,
            expiredAtEpochSeconds = expiredAt?.toLong(),
            resetAtEpochSeconds = resetAt?.toLong(),
        )
    }

    /** UI 票据响应。 */
    @Serializable
    private class UiTicketDto(
        val ticket: String,
        @SerialName("expires_in") val expiresIn: Int? = null,
    )
}
