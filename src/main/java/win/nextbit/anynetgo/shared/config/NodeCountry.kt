package win.nextbit.anynetgo.shared.config

import java.util.Locale

object NodeCountry {
    // 国旗 emoji = 两个区域指示符 (U+1F1E6..U+1F1FF)。
    private val FLAG = Regex("""^[\x{1F1E6}-\x{1F1FF}]{2}|[\x{1F1E6}-\x{1F1FF}]{2}$""")

    private val ISO_CODES: Set<String> = Locale.getISOCountries().toSet()

    /** 去掉名称首尾的国旗 emoji 及其旁的空白。 */
    fun stripFlag(name: String): String = name.trim().replace(FLAG, "").trim()

    /** 是否为 ISO 3166-1 alpha-2 国家/地区代码（大写）。 */
    fun isIsoCode(code: String): Boolean = code in ISO_CODES
}
