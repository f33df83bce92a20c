package win.nextbit.anynetgo.shared.crypto

/**
 * Opens the `cert_enc` the gateway returns from `register-device`:
 *
 * ```
 * kid       = SHA-256(devicePublic65)                              (32 bytes)
 * cert_enc  = epkS (65, 0x04‖X‖Y) ‖ salt (32) ‖ nonce (12) ‖ ciphertext ‖ tag (16)
 * Z         = ECDH_P-256(deviceKey, epkS)
 * K         = HKDF-SHA256( Z,  salt,  info = "anynetgo-cert-v1",  32 )
 * pt        = AES-256-GCM-open(K, nonce, ciphertext ‖ tag, aad = kid)
 * ```
 *
 * `pt` is UTF-8 JSON `{"cert": String, "sign_pub": base64(32-byte Ed25519 key),
 * "skid": base64(SHA-256(sign_pub)), "exp": epoch seconds}` (standard base64, padded).
 */
object DeviceCertCrypto {
    /** The HKDF `info`. */
    val INFO: ByteArray = "anynetgo-cert-v1".encodeToByteArray()

    private const val EPK_LEN = 65
    private const val SALT_LEN = 32
    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16

    /** cert_enc is too short, or its key agreement or AES-GCM open failed. */
    class DecryptionFailed(message: String = "cert_enc decryption failed") : Exception(message)

    /** The 32-byte key id of a 65-byte device public point. */
    fun kidBytes(public65: ByteArray): ByteArray = CryptoPrimitives.sha256(public65)

    /** Returns the plaintext `{cert, sign_pub, skid, exp}` JSON bytes. */
    fun openCertEnc(certEnc: ByteArray, key: DeviceKeyAgreer, kid: ByteArray): ByteArray {
        if (certEnc.size < EPK_LEN + SALT_LEN + NONCE_LEN + TAG_LEN) throw DecryptionFailed("cert_enc too short (${certEnc.size})")
        val epkS = certEnc.copyOfRange(0, EPK_LEN)
        val salt = certEnc.copyOfRange(EPK_LEN, EPK_LEN + SALT_LEN)
        val nonce = certEnc.copyOfRange(EPK_LEN + SALT_LEN, EPK_LEN + SALT_LEN + NONCE_LEN)
        val sealed = certEnc.copyOfRange(EPK_LEN + SALT_LEN + NONCE_LEN, certEnc.size)
        return try {
            val k = Hkdf.deriveKey(key.ecdh(epkS), salt, INFO, 32)
            CryptoPrimitives.aesGcmOpen(k, nonce, sealed, kid)
        } catch (t: Throwable) {
            throw DecryptionFailed()
        }
    }
}
