package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The v2 envelope DTO is private, so only this class can read or build that wire form; a missing
 * grace decodes as false.
 */
class GatewayClient {
    private companion object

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
}
