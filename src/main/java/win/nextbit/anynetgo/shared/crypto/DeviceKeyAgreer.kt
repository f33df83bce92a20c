package win.nextbit.anynetgo.shared.crypto

/**
 * The device's static key-agreement seam: exposes the 65-byte P-256 public
 * key and ECDH with a peer point, whatever backs the key.
 */
interface DeviceKeyAgreer {
    /** The 65-byte `0x04‖X‖Y` uncompressed P-256 public point. */
    fun publicKey(): ByteArray

    /** P-256 ECDH with a 65-byte uncompressed `0x04‖X‖Y` peer point; returns
     *  the shared secret. */
    fun ecdh(peerPublic65: ByteArray): ByteArray

    /**
     * The attestation chain proving this agreement key's origin;
     * `null` = no chain available (the default).
     */
    fun attestationChain(): List<ByteArray>? = null
}

/** The `kid` computed from this agreer's public point. */
fun DeviceKeyAgreer.kidBytes(): ByteArray = DeviceCertCrypto.kidBytes(publicKey())
