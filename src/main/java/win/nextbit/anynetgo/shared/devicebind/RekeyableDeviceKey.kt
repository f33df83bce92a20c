package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer

/** 可在手动吊销后换钥的设备密钥。 */
interface RekeyableDeviceKey : DeviceKeyAgreer {
    /** 铸造新密钥并替换当前密钥。成功返回 null，否则返回失败原因。 */
    fun rekeyAfterManualRevoke(reason: String): Throwable?
}
