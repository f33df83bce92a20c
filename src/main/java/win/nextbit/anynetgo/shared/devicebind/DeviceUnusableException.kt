package win.nextbit.anynetgo.shared.devicebind

/** 本设备密钥已不可用。 */
class DeviceUnusableException(val detail: String) : Exception(detail)
