/*
 * Fetches the encrypted access payload for a domain from whichever API center the resolver picks,
 * then rebuilds the envelope from base64 and opens it with the domain as the secret.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.crypto.ConfigCrypto
import win.nextbit.anynetgo.shared.crypto.ConfigEnvelope
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * 从 [resolver] 给出的 API 中心拉取 `GET api/v1/public/access?domain=…` 的加密载荷，
 * 以 [domain] 为密钥按 [ConfigCrypto] 解开，返回明文 JSON。
 *
 * 非 2xx → [ApiCenterException.Http]；传输失败或无可达中心 → [ApiCenterException.Network]；
 * 其余（载荷或解密失败）原样抛出，由 [AccessGate] 判为拒绝。
 */
class ApiCenterPayloadSource(
    private val httpClient: HttpClient,
    private val resolver: ApiCenterResolver,
    private val json: Json = ApiJson.lenient,
) : AccessPayloadSource {
    override suspend fun fetchDecryptedJson(domain: String): ByteArray {
        // Resolution runs on every call, and a null base is reported as a Network error, so
        // callers see one error type for "no center" and "center unreachable".
        val base = resolver.resolve()
            ?: throw ApiCenterException.Network(IllegalStateException("no reachable API center"))
        val (status, text) = try {
            val response = httpClient.get("${base.trimEnd('/')}/api/v1/public/access") { parameter("domain", domain) }
            response.status.value to response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw ApiCenterException.Network(e)
        }
        // The body has already been read at this point; for a non-2xx status it is thrown away.
        if (status !in 200..299) throw ApiCenterException.Http(status)
        val dto = json.decodeFromString(AccessEnvelopeDto.serializer(), text)
        val envelope = ConfigEnvelope(
            salt = CryptoPrimitives.base64Decode(dto.salt),
            nonce = CryptoPrimitives.base64Decode(dto.nonce),
            tag = CryptoPrimitives.base64Decode(dto.tag),
            ciphertext = CryptoPrimitives.base64Decode(dto.ciphertext),
        )
        // The domain is the HKDF secret, so a different domain derives a different key and the GCM
        // tag check throws.
        return ConfigCrypto.decrypt(envelope, domain)
    }

    /**
     * The wire shape of the envelope: four base64 strings, all required.
     */
    @Serializable
    private class AccessEnvelopeDto(val salt: String, val nonce: String, val tag: String, val ciphertext: String)
}
