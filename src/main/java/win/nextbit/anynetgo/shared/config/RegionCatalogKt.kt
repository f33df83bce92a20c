@file:JvmName("RegionCatalogKt")

package win.nextbit.anynetgo.shared.config

/** 按地区代码生成自动分流规则集（CN 加用 geosite，其余地区按国家 geoip）。 */
fun regionRoutingFor(code: String): SingBoxConfigParser.RegionRouting {
    // The code is case-insensitive, so "CN" and "cn" both get the geosite rules.
    val c = code.lowercase()
    return if (c == "cn") {
        SingBoxConfigParser.RegionRouting(listOf("geosite-cn", "geoip-cn"), "geosite-cn")
    } else {
        // For example, "US" gives ["geoip-us"] with no geosite.
        SingBoxConfigParser.RegionRouting(listOf("geoip-$c"), null)
    }
}
