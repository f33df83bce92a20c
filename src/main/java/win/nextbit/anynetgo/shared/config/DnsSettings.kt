/*
 * Stores the user's DNS preferences and converts them into DnsOptions, where an operator-supplied
 * server overrides the user's own DoH choice.
 */
package win.nextbit.anynetgo.shared.config

data class DnsSettings(
    val foreignPreset: SingBoxConfigParser.ForeignDNS = SingBoxConfigParser.ForeignDNS.CLOUDFLARE,
    val foreignCustom: String = "",
    val domesticMode: DomesticMode = DomesticMode.SYSTEM,
    val domesticCustom: String = "",
    val allDohEnabled: Boolean = false,
    val allDohServer: String = ""
) {
    enum class DomesticMode { TEMPLATE, SYSTEM, CUSTOM }

    /**
     * Apply operator force DNS (if any) on top.
     */
    fun toDnsOptions(operatorForceServer: String?): DnsOptions {
        // An operator server that is neither null nor blank wins and is used untrimmed. The user's
        // server counts only when allDohEnabled is set and it is non-empty after trimSwiftSpaces;
        // otherwise forceDoh is null.
        val forceDoh = when {
            !operatorForceServer.isNullOrBlank() -> operatorForceServer
            allDohEnabled && allDohServer.trimSwiftSpaces().isNotEmpty() -> allDohServer.trimSwiftSpaces()
            else -> null
        }
        // TEMPLATE, and CUSTOM with an empty trimmed address, both give null; SYSTEM always maps
        // to System.
        val domestic = when {
            domesticMode == DomesticMode.CUSTOM && domesticCustom.trimSwiftSpaces().isNotEmpty() ->
                SingBoxConfigParser.DomesticDNS.Custom(domesticCustom.trimSwiftSpaces())
            domesticMode == DomesticMode.SYSTEM ->
                SingBoxConfigParser.DomesticDNS.System
            else -> null
        }
        return DnsOptions(
            forceDoh = forceDoh,
            foreignPreset = foreignPreset,
            foreignCustom = foreignCustom,
            domestic = domestic
        )
    }
}
