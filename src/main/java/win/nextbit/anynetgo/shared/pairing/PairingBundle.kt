package win.nextbit.anynetgo.shared.pairing

import kotlinx.serialization.Serializable

/**
 * The plaintext a phone seals to a TV client's per-pair public key.
 */
@Serializable
data class PairingBundle(
    val platformCode: String,
    val token: String,
    val subToken: String,
    val iat: Int,
)
