package win.nextbit.anynetgo.shared.presentation

/**
 * 把「设置页选的语言」解析为最终要加载的语言 tag：
 *   1. 用户选了具体语言（语言偏好非空、非 system）→ 用它；
 *   2. 跟随系统（system）：
 *      - 系统为中文 → 按脚本/地区细分（含 hant 或 zh-TW/HK/MO → 繁中，其余 → 简中）；
 *      - 系统为俄语 → 俄语；波斯语 → 波斯语；
 *      - 其它语言 → 回落英语。
 */
internal fun resolveLocaleTag(pref: String, systemTag: String): String {
    // A blank pref is treated the same as following the system.
    if (pref.isNotBlank() && pref != AppLanguage.System.tag) return pref
    // Separators and case are normalised, so zh_TW and zh-tw both become zh-tw.
    val sys = systemTag.replace('_', '-').lowercase()
    return if (sys.startsWith("zh")) {
        when {
            // Script is checked before region, so zh-Hans-TW resolves to Simplified.
            sys.contains("hant") -> AppLanguage.ZhHant.tag              // zh-Hant/zh-Hant-TW 显式繁体
            sys.contains("hans") -> AppLanguage.ZhHans.tag              // zh-Hans/zh-Hans-CN 显式简体
            // 台湾/香港/澳门地区 → 繁体，其余 zh-CN/zh-SG/裸 zh 等 → 简体
            Regex("(^|-)(tw|hk|mo)(-|$)").containsMatchIn(sys) -> AppLanguage.ZhHant.tag
            else -> AppLanguage.ZhHans.tag
        }
    } else when (sys.substringBefore('-')) {
        "ru" -> AppLanguage.Ru.tag
        "fa" -> AppLanguage.Fa.tag
        else -> AppLanguage.En.tag
    }
}
