package win.nextbit.anynetgo.shared.net

/**
 * 全局 User-Agent:单一可替换的 UA 值(默认 [DEFAULT])。
 * 单值、多协程读写 → @Volatile。
 */
object AppUserAgent {
    const val DEFAULT = "AnyNetGo"

    @Volatile
    var value: String = DEFAULT
        private set

    /** 由设置层推送最新值(空/空白回退默认)。 */
    fun set(ua: String?) {
        // Whitespace-only input trims to empty, so it also falls back to DEFAULT.
        value = ua?.trim()?.ifEmpty { DEFAULT } ?: DEFAULT
    }
}
