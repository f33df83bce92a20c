package win.nextbit.anynetgo.shared.crypto

/**
 * A [DeviceKeyAgreer] backed by a P-256 private scalar held in memory
 * (32 bytes big-endian), computed with [EcPrimitives].
 */
class SoftwareDeviceKey(private val privateScalar: ByteArray) : DeviceKeyAgreer {
    private val public65: ByteArray by lazy { EcPrimitives.publicFromPrivate(privateScalar) }

    override fun publicKey(): ByteArray = public65.copyOf()

    override fun ecdh(peerPublic65: ByteArray): ByteArray = EcPrimitives.ecdh(privateScalar, peerPublic65)

    companion object {
        /** A fresh random P-256 key. */
        fun generate(): SoftwareDeviceKey = SoftwareDeviceKey(EcPrimitives.generateKeyPair().first)
    }
}
