package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.crypto.ConfigEnvelope
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives

class GatewayClient(
    private val client: String? = null,
) {
    /**
     * Unknown keys are ignored so that extra fields in a server reply do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // True when this throwable or one of its first causes is a connect-level failure.
    private fun Throwable.isConnectLevel(): Boolean =
        generateSequence(this) { it.cause }
            .take(8)
            .any { it::class.simpleName in CONNECT_LEVEL }

    private fun errorCodeOf(text: String): String? = fieldOf(text, "error")

    // A field value by key from a flat JSON object, else null.
    private fun fieldOf(
        text: String,
        key: String,
    ): String? =
        try {
            // A body that is not a JSON object, a missing key, a JSON null or a nested object or
            // array all give null rather than an exception.
            json.parseToJsonElement(text).jsonObject[key]?.jsonPrimitive?.contentOrNull
        } catch (e: Throwable) {
            null
        }

    private fun <T> decodeEnvelope(
        text: String,
        deserializer: KSerializer<T>,
    ): T =
        try {
            // Any decode failure, including a missing data field, becomes BadResponse, and the
            // original cause is not kept.
            json.decodeFromString<ApiEnvelope<T>>(ApiEnvelope.serializer(deserializer), text).data
        } catch (e: Throwable) {
            throw GatewayException.BadResponse()
        }

    private fun url(baseUrl: String, path: String, query: String? = null): String =
        GatewayEndpointUrl.endpoint(baseUrl, path, query)

    @Serializable
    private class ApiEnvelope<T>(val data: T)

    private companion object {
        val EMPTY = JsonObject(emptyMap())

        // Simple class names of exceptions raised while a connection is being set up.
        val CONNECT_LEVEL: Set<String> =
            setOf(
                "ConnectException",
                "UnknownHostException",
                "NoRouteToHostException",
                "SSLHandshakeException",
                "ConnectTimeoutException",
            )
    }

    // The wire config envelope before base64 decode: .data { salt, nonce, tag, ciphertext }.
    @Serializable
    private class ConfigEnvelopeDto(
        val salt: String,
        val nonce: String,
        val tag: String,
        val ciphertext: String,
    ) {
        fun toEnvelope(): ConfigEnvelope =
            try {
                ConfigEnvelope(
                    salt = CryptoPrimitives.base64Decode(salt),
                    nonce = CryptoPrimitives.base64Decode(nonce),
                    tag = CryptoPrimitives.base64Decode(tag),
                    ciphertext = CryptoPrimitives.base64Decode(ciphertext),
                )
            } catch (e: Throwable) {
                // A bad base64 value in any one of the four fields rejects the whole envelope.
                throw GatewayException.BadResponse()
            }
    }
}
