package win.nextbit.anynetgo.shared.devicebind

/** 单次 NO-CERT 上报载荷。 */
class NoCertReport(
    val reason: NoCertReason,
    val detail: String = "",
    val plat: String = "",
    val appVersion: String = "",
)
