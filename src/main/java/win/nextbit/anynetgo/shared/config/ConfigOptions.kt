package win.nextbit.anynetgo.shared.config

/**
 * All user-driven config knobs packed into one value, consumed by
 * [ConfigBuilder.build].
 */
data class ConfigOptions(
    val selectedNodeTag: String? = null,
    val region: SingBoxConfigParser.RegionRouting? = null,
    val customRules: List<SingBoxConfigParser.CustomRule> = emptyList(),
    val localRuleSets: Map<String, String> = emptyMap(),
    val urlTestUrl: String = "",
    val dns: DnsOptions? = null,
    val tunStack: SingBoxConfigParser.TunStack = SingBoxConfigParser.TunStack.SYSTEM,
    val ipv6Enabled: Boolean = false,
    val urlTestToleranceMs: Int = 0,
    val multiplexEnabled: Boolean = false,
    val frontProxy: SingBoxConfigParser.FrontProxy = SingBoxConfigParser.FrontProxy(),
    val lanSharePort: Int = 0,
    val systemProxyPort: Int = 0,
    val probePort: Int = 0,
    val probeUser: String = "",
    val probePassword: String = "",
    val logLevel: String? = null,
)
