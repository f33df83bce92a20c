package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.ThemeColorSpec

/** Tenant white-labeling for the platform shell chrome. */
data class TenantBranding(
    val siteName: String = "AnyNetGo",
    /** Locale-keyed display names. */
    val siteNameLocalized: Map<String, String>? = null,
    val subtitle: String = "",
    val logoUrl: String? = null,
    val primaryHex: String? = null,
    val primarySpec: ThemeColorSpec? = null,
    val mode: String? = null, // system | dark | light
    /** Theme palette keyed by color name. */
    val themeColors: Map<String, ThemeColorSpec>? = null,
    val geoMirror: String = "",
    val geoCatalogUrl: String = "",
    val forceDohServer: String = "",
    val ua: String? = null,
    val config: AppConfig? = null,
)
