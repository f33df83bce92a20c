package win.nextbit.anynetgo.shared.crypto

/**
 * The receiving end of a v2 `device-config` envelope:
 *
 * ```
 * Z_EE = ECDH_P-256(clientEph, epkS),  Z_ES = ECDH_P-256(deviceKey, epkS)
 * K    = HKDF-SHA256( Z_EE ‖ Z_ES,  salt,  info = "anynetgo-config-v2",  32 )
 * sig  = Ed25519( "anynetgo-config-sig-v2" ‖ v ‖ kid ‖ epkC ‖ epkS ‖ salt ‖ nonce ‖ tag ‖ SHA-256(ciphertext) )
 * aad  = INFO ‖ v ‖ kid ‖ epkC ‖ epkS ‖ salt ‖ nonce
 * pt   = AES-256-GCM-open(K, nonce, ciphertext ‖ tag, aad)          (v = 0x02)
 * ```
 *
 * The signature is verified with [signPublic] before the ciphertext is opened.
 */
object DeviceConfigV2 {
    /** Wire version byte. */
    const val VERSION: Int = 2

    /** The HKDF `info`, also the AAD prefix. */
    val INFO: ByteArray = "anynetgo-config-v2".encodeToByteArray()

    /** The signature domain prefix. */
    val SIG_PREFIX: ByteArray = "anynetgo-config-sig-v2".encodeToByteArray()

    /** A decrypt-side failure: bad field format, signature, or AES-GCM open. */
    class DecryptionFailed(message: String = "device-config v2 decryption failed") : Exception(message)

    /** A v2 `device-config` envelope as it crosses the wire. The trailing
     *  defaulted fields are optional. */
    class EnvelopeV2(
        val v: Int,
        val kid: ByteArray,
        val skid: ByteArray,
        val epkS: ByteArray,
        val salt: ByteArray,
        val nonce: ByteArray,
        val tag: ByteArray,
        val ciphertext: ByteArray,
        val sig: ByteArray,
        /** Grace-mode flag; defaults to false. */
        val grace: Boolean = false,
        /** Signing key carried on the wire, if any. */
        val signPubFromWire: ByteArray? = null,
    )

    /**
     * Decrypt + verify a v2 envelope through P-256 ECDH agreers.
     * [signPublic] is the 32-byte Ed25519 verify key.
     */
    fun decrypt(envelope: EnvelopeV2, deviceKey: DeviceKeyAgreer, clientEph: DeviceKeyAgreer, signPublic: ByteArray): ByteArray {
        // The version is checked before any length, so a different version reports that version
        // instead of a field format error.
        if (envelope.v != VERSION) throw DecryptionFailed("unexpected version ${envelope.v}")
        expect(envelope.kid.size == 32, "kid")
        expect(envelope.epkS.size == 65 && envelope.epkS[0] == 0x04.toByte(), "epk_s")
        expect(envelope.salt.size == 32, "salt")
        expect(envelope.nonce.size == 12, "nonce")
        expect(envelope.tag.size == 16, "tag")
        expect(envelope.sig.size == 64, "sig")
        expect(signPublic.size == 32, "signPublic")

        val epkC = clientEph.publicKey()
        val zEE = clientEph.ecdh(envelope.epkS)
        val zES = deviceKey.ecdh(envelope.epkS)
        // The agreers' outputs are checked here because the length checks above only cover
        // envelope fields.
        expect(epkC.size == 65 && zEE.size == 32 && zES.size == 32, "P-256 outputs")

        // Z_EE comes before Z_ES; swapping them yields a different 32-byte key and every tag check
        // fails.
        val k = Hkdf.deriveKey(zEE + zES, envelope.salt, INFO, 32) // HKDF input = Z_EE ‖ Z_ES
        // This is the same byte as VERSION, which the first check has already enforced.
        val v = byteArrayOf(VERSION.toByte())
        val digest = CryptoPrimitives.sha256(envelope.ciphertext)

        // The signature covers epkC, the client's own ephemeral point, and binds the ciphertext
        // only through the tag and its SHA-256 digest, so changing any signed field fails here.
        val sigMsg = SIG_PREFIX + v + envelope.kid + epkC + envelope.epkS + envelope.salt + envelope.nonce + envelope.tag + digest
        // Verifying before opening means a forged or re-keyed envelope never reaches AES-GCM.
        if (!CryptoPrimitives.ed25519Verify(signPublic, sigMsg, envelope.sig)) throw DecryptionFailed("signature")

        // The AAD holds the same fields as the signature, minus the tag and digest, with INFO as
        // the prefix in place of SIG_PREFIX.
        val aad = INFO + v + envelope.kid + epkC + envelope.epkS + envelope.salt + envelope.nonce
        try {
            return CryptoPrimitives.aesGcmOpen(k, envelope.nonce, envelope.ciphertext + envelope.tag, aad)
        } catch (t: Throwable) {
            // Every open failure, including a tag mismatch, becomes the same generic error, and
            // the cause is dropped.
            throw DecryptionFailed()
        }
    }

    /** Decrypt with the device static key and client ephemeral key as raw
     *  scalar bytes (software keys). */
    fun decrypt(envelope: EnvelopeV2, devicePrivate: ByteArray, clientEphPrivate: ByteArray, signPublic: ByteArray): ByteArray =
        decrypt(envelope, SoftwareDeviceKey(devicePrivate), SoftwareDeviceKey(clientEphPrivate), signPublic)

    private fun expect(condition: Boolean, what: String) {
        if (!condition) throw DecryptionFailed("bad $what length/format")
    }
}
