/*
 * Resolved DNS choices built by DnsSettings.toDnsOptions; a null field means no value was picked.
 */
package win.nextbit.anynetgo.shared.config

data class DnsOptions(
    val forceDoh: String? = null,
    val foreignPreset: SingBoxConfigParser.ForeignDNS = SingBoxConfigParser.ForeignDNS.CLOUDFLARE,
    val foreignCustom: String = "",
    val domestic: SingBoxConfigParser.DomesticDNS? = null
)
