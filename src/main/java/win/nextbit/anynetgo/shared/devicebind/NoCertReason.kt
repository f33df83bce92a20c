/*
 * Reasons a device has no certificate, each paired with the snake_case string sent in reports.
 */
package win.nextbit.anynetgo.shared.devicebind

/** 设备进入 NO-CERT 状态的原因；[code] 为上报用的协议串。 */
enum class NoCertReason(val code: String) {
    Never("never"),
    RegisterFailed("register_failed"),
    RegisterThrottled("register_throttled"),
    Revoked("revoked"),
    NoDeviceKey("no_device_key"),
    IdentityLost("identity_lost"),
    Unsupported("unsupported"),
}
