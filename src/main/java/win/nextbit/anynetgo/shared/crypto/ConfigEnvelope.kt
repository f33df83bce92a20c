package win.nextbit.anynetgo.shared.crypto

/** A v1 config envelope, its fields base64-decoded; see [ConfigCrypto]. */
class ConfigEnvelope(
    val salt: ByteArray,
    val nonce: ByteArray,
    val tag: ByteArray,
    val ciphertext: ByteArray,
)
