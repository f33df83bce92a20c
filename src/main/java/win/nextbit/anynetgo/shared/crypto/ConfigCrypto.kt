package win.nextbit.anynetgo.shared.crypto

/**
 * Opens a v1 config envelope (also used for the access payload, with the domain as secret):
 *
 * ```
 * K  = HKDF-SHA256( UTF-8(subToken),  salt (32),  info = "anynetgo-config-v1",  32 )
 * pt = AES-256-GCM-open(K, nonce (12), ciphertext ‖ tag (16), aad = empty)
 * ```
 *
 * A bad tag throws the JCE's AEADBadTagException.
 */
object ConfigCrypto {
    /** The HKDF `info`. */
    val INFO: ByteArray = "anynetgo-config-v1".encodeToByteArray()

    fun decrypt(envelope: ConfigEnvelope, subToken: String): ByteArray {
        val key = Hkdf.deriveKey(subToken.encodeToByteArray(), envelope.salt, INFO, 32)
        return CryptoPrimitives.aesGcmOpen(key, envelope.nonce, envelope.ciphertext + envelope.tag, ByteArray(0))
    }
}
