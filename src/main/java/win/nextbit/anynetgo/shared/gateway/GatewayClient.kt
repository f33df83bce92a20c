package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import win.nextbit.anynetgo.shared.crypto.ConfigCrypto
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.util.ApiJson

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

    suspend fun login(username: String, password: String): Session {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }
        // Login is the only call here sent without a session token; its Session supplies the token
        // for later calls.
        return postJson("login", body, null, LoginResponse.serializer()).toSession()
    }

    /**
     * Fetches the encrypted sing-box config and returns it as plaintext,
     * decrypted with the session's subToken.
     */
    suspend fun fetchSingBoxConfig(session: Session, coreVersion: String): String {
        val envelope = fetchConfigEnvelopeDto(session, coreVersion)
        // The envelope is decrypted with subToken, not the bearer token sent on the request.
        return ConfigCrypto.decrypt(envelope.toEnvelope(), session.subToken).decodeToString()
    }

    suspend fun fetchConfigEnvelope(session: Session, coreVersion: String): EncryptedConfigEnvelope {
        val envelope = fetchConfigEnvelopeDto(session, coreVersion)
        // The fields are copied unchanged, so the caller does the decryption.
        return EncryptedConfigEnvelope(
            envelope.salt,
            envelope.nonce,
            envelope.tag,
            envelope.ciphertext,
        )
    }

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
        val body = buildJsonObject {
            put("pub", CryptoPrimitives.base64Encode(devicePublic65))
            put("plat", plat)
            put("name", name)
            // Attestation fields are sent only with a non-empty chain; a null or empty list leaves
            // out both attest_type and attest.
            if (!attestationChain.isNullOrEmpty()) {
                put("attest_type", "key_attestation")
                putJsonArray("attest") {
                    // Certificates are encoded in list order, which keeps the chain order intact.
                    for (cert in attestationChain) add(CryptoPrimitives.base64Encode(cert))
                }
            }
        }
        val response = postJson("register-device", body, session.token, RegisterDeviceDto.serializer())
        val enc = response.certEnc ?: throw GatewayException.BadResponse()
        // A missing certEnc and an undecodable one both become BadResponse, so callers never see a
        // raw base64 decoding error.
        return runCatching { CryptoPrimitives.base64Decode(enc) }.getOrElse { throw GatewayException.BadResponse() }
    }

    private companion object {
        val EMPTY = JsonObject(emptyMap())

        /** Exception class names that mean the host/server is unreachable. */
        val CONNECT_LEVEL = setOf(
            "UnknownHostException", "UnresolvedAddressException", "ConnectException",
            "NoRouteToHostException", "PortUnreachableException", "ConnectTimeoutException",
        )
    }

}
