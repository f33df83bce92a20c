package win.nextbit.anynetgo.shared.devicebind

/** 启动时身份读取的应对方式。 */
enum class IdentityReadAction {
    /** 生成新设备密钥/持久身份。 */
    GENERATE_NEW,

    /** 不重新生成，保留现状并将读取错误暴露给 UI。 */
    PRESERVE_AND_SURFACE,
}
