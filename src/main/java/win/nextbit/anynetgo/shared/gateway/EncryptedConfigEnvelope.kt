/*
 * Holds the four string fields of an encrypted configuration payload.
 */
package win.nextbit.anynetgo.shared.gateway

data class EncryptedConfigEnvelope(
    val salt: String,
    val nonce: String,
    val tag: String,
    val ciphertext: String,
)
