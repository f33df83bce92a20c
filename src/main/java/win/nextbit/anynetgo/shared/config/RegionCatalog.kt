/*
 * Turns ISO country codes into display names in a selectable language and builds routing rule-set
 * lists for a region. setLanguage stores a tag that name() reads on every call, so a change
 * affects all later lookups; blank or "system" falls back to the system locale.
 */
package win.nextbit.anynetgo.shared.config

import java.util.Locale

/** 国家/地区代码 → 本地化名称，及设备区域检测。 */
object RegionCatalog {

    /** 代码对应的国家/地区名称，按当前显示区域设置（[setLanguage]）本地化；找不到则回退代码。 */
    fun name(code: String): String =
        Locale("", code.uppercase()).getDisplayCountry(displayLocale()).ifEmpty { code.uppercase() }

    /** 本地化显示语言（null = 跟随系统）。 */
    private var langTag: String? = null
    fun setLanguage(tag: String?) { langTag = tag?.takeIf { it.isNotBlank() && it != "system" } }
    private fun displayLocale(): Locale = langTag?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    /** 自动检测设备所在区域（ISO 3166 代码，小写）：系统区域，拿不到回退 CN。 */
    fun detectRegionCode(): String = (Locale.getDefault().country.ifEmpty { "CN" }).lowercase()

    /** 全球所有国家/地区 ISO 3166-1 代码（小写）。 */
    fun allCountryCodes(): List<String> = Locale.getISOCountries().map { it.lowercase() }
}

/** 按地区代码生成自动分流规则集（CN 加用 geosite，其余地区按国家 geoip）。 */
fun regionRoutingFor(code: String): SingBoxConfigParser.RegionRouting {
    val c = code.lowercase()
    // For example, "JP" gives ["geoip-jp"] with null, while "cn" also adds geosite-cn.
    return if (c == "cn") {
        SingBoxConfigParser.RegionRouting(listOf("geosite-cn", "geoip-cn"), "geosite-cn")
    } else {
        SingBoxConfigParser.RegionRouting(listOf("geoip-$c"), null)
    }
}
