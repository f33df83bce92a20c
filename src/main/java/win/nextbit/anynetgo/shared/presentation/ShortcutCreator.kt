package win.nextbit.anynetgo.shared.presentation

/**
 * 创建平台 URL 快捷方式。
 */
interface ShortcutCreator {
    /**
     * Reports platform support. Creation separately returns whether it succeeded.
     */
    val isSupported: Boolean

    fun isPinned(code: String): Boolean

    /** 创建 URL 快捷方式。[iconPng] 为图标 PNG，可为空。返回是否成功。 */
    fun createSiteShortcut(code: String, label: String, iconPng: ByteArray?): Boolean
}
