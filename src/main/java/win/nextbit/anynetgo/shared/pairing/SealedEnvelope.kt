/*
 * Carries a versioned envelope as strings, encodable with kotlinx.serialization.
 */
package win.nextbit.anynetgo.shared.pairing

import kotlinx.serialization.Serializable

/**
 * Encoded keys match the property names exactly.
 */
@Serializable
data class SealedEnvelope(
    val v: Int,
    val phPub: String,
    val nonce: String,
    val ct: String,
    val tag: String,
)
