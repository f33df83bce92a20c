package win.nextbit.anynetgo.shared.devicebind

/** 设备级吊销，[reason] 为吊销原因。 */
class DeviceRevokedException(val reason: String) : Exception("device revoked: $reason")
