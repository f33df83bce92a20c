/*
 * Forwards every key operation to whichever key is current, and on manual revoke swaps in one from
 * the rotator's uncapped path.
 */
package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer

/**
 * 一台设备密钥，持有一个 [DeviceKeyRotator]，在手动吊销后接管替换（[RekeyableDeviceKey]）。
 * `publicKey` / `ecdh` / `attestationChain` 都委托给*当前*密钥。
 */
class RotatingDeviceKey(initial: DeviceKeyAgreer, private val rotator: DeviceKeyRotator) : RekeyableDeviceKey {
    /**
     * Volatile so a swap on one thread is seen by calls on others.
     */
    @Volatile
    private var current: DeviceKeyAgreer = initial

    override fun publicKey(): ByteArray = current.publicKey()

    override fun ecdh(peerPublic65: ByteArray): ByteArray = current.ecdh(peerPublic65)

    override fun attestationChain(): List<ByteArray>? = current.attestationChain()

    /**
     * If the rotator throws, current is unchanged and the error is returned.
     */
    override fun rekeyAfterManualRevoke(reason: String): Throwable? =
        runCatching { current = rotator.replaceDeliberately("manual_revoke ${reason.take(40)}") }.exceptionOrNull()
}
