/*
 * Chooses the ed25519 public key for signature checks: a table key always wins, and the envelope
 * key is used only during this device's grace period when exactly 32 bytes long.
 */
package win.nextbit.anynetgo.shared.devicebind

/** signKey 解析来源标签，供日志诊断用。 */
const val SOURCE_TABLE = "表内"
const val SOURCE_ENVELOPE = "信封(降级档)"

/**
 * 选出验签用的 ed25519 公钥。表内优先；仅当该设备处于宽限期且信封内
 * 带有长度合法的公钥时降级使用它——否则返回 null。
 */
fun pickSignKey(tableKey: ByteArray?, isGraceForThisDevice: Boolean, inlineSignPub: ByteArray?): PickedSignKey? =
    when {
        tableKey != null -> PickedSignKey(tableKey, SOURCE_TABLE)
        isGraceForThisDevice && inlineSignPub != null && inlineSignPub.size == ED25519_PUBLIC_SIZE ->
            PickedSignKey(inlineSignPub, SOURCE_ENVELOPE)
        else -> null
    }

private const val ED25519_PUBLIC_SIZE = 32
