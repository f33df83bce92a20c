package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.Serializable

/**
 * Catalog of rule-sets, split into a geoip and a geosite [Section].
 * Each [Section] holds a `base` and its list of `tags`.
 */
@Serializable
data class RuleSetCatalog(
    val schema: Int,
    val updated: String,
    val geoip: Section,
    val geosite: Section
) {
    @Serializable
    data class Section(
        val base: String,
        val tags: List<String>
    )
}
