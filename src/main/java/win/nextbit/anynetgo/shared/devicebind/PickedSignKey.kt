package win.nextbit.anynetgo.shared.devicebind

/** 选出的签名公钥 + 来源（供诊断）。 */
class PickedSignKey(val key: ByteArray, val source: String)
