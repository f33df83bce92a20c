package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.DayUsage
import win.nextbit.anynetgo.shared.model.ThemeColorSpec
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.update.UpdateState

/**
 * The complete screen state.
 */
data class UiState(
    val phase: AppPhase = AppPhase.EnterCode,
    val platformCode: String = "",
    val username: String = "",
    val password: String = "",
    val isWorking: Boolean = false,
    /** Retry counter and limit for the access-code phase. */
    val codeRetryAttempt: Int = 0,
    val codeRetryLimit: Int = 3,
    val errorMessage: String? = null,
    val notice: String? = null,
    /** Important notice shown prominently to the user. */
    val importantNotice: String? = null,
    /** Kind of [importantNotice]. */
    val importantNoticeKind: ToastKind = ToastKind.Warning,
    val subtitle: String = "",
    /** Branding logo URL, if any. */
    val logoUrl: String? = null,
    /** Downloaded bytes of [logoUrl]; null when there are none. */
    val logoBytes: ByteArray? = null,
    /** Profile avatar bytes; null when there is none. */
    val avatarBytes: ByteArray? = null,
    /** Brand primary colour as hex; null → UI default. */
    val primaryHex: String? = null,
    /** Parsed form of [primaryHex]. */
    val primarySpec: ThemeColorSpec? = null,
    /** Pinned theme ("light"/"dark"); null = inherit. */
    val themeMode: String? = null,
    /** Per-theme colour role overrides. */
    val themeColors: Map<String, ThemeColorSpec>? = null,

    // registration inputs
    val regEmail: String = "",
    val regPassword: String = "",
    val regEmailCode: String = "",
    val regInvite: String = "",

    // forgot-password inputs
    val fgEmail: String = "",
    val fgEmailCode: String = "",
    val fgPassword: String = "",

    val isSendingCode: Boolean = false,
    /** Bumps each time a verification code is sent. */
    val codeSentTick: Int = 0,

    /** Bumped to trigger a new toast, so equal consecutive toasts are still shown. */
    val toastTick: Int = 0,

    val offlineMode: Boolean = false,
    /** Email reported as already registered, offered for login. */
    val emailRegisteredPrompt: String? = null,

    // home
    val tunnel: TunnelStatus = TunnelStatus.Off,
    /** True while the tunnel is starting up. */
    val isStarting: Boolean = false,
    /** Last connection error. */
    val tunnelError: String? = null,
    /** True when the tunnel is up but the selected node no longer seems to work. */
    val connectionDegraded: Boolean = false,
    val traffic: TrafficStats? = null,
    val upHistory: List<Double> = emptyList(),
    val downHistory: List<Double> = emptyList(),
    val dailyUsage: List<DayUsage> = emptyList(),
    val latencies: Map<String, Int> = emptyMap(),
    val routingMode: RoutingMode = RoutingMode.Rule,
    /** Connected node caption shown in the home route card ("自动选择" by default). */
    val nodeRowName: String = "自动选择",
    /** Whole seconds the current tunnel has been up. */
    val connectedSeconds: Long = 0,

    // log
    val logUnlocked: Boolean = false,
    val logRunning: Boolean = false,
    val logLevel: String = "info",
    val tunnelLogs: List<String> = emptyList(),

    // nodes
    val nodes: List<SingBoxNode> = emptyList(),
    val selectedNodeTag: String? = null,
    val autoNodeTag: String? = null,
    val groupTags: List<String> = emptyList(),
    val groups: Map<String, String> = emptyMap(),
    val isLoadingNodes: Boolean = false,
    /** True after a load has finished, successful or not. */
    val nodesLoaded: Boolean = false,
    /** Bumps on each manual retry. */
    val nodesLoadAttempt: Int = 0,
    val nodesError: String? = null,
    val isSpeedTesting: Boolean = false,
    /** Node tags probed in the most recent speed test. */
    val testedNodes: Set<String> = emptySet(),

    // subscription
    val subscription: Subscription? = null,
    /** Current time in epoch seconds, used to render the subscription card. */
    val nowEpochSeconds: Long = 0,

    // settings
    val dns: DnsSettings = DnsSettings(),
    /** Operator default for the domestic DNS resolver. */
    val dnsDomesticDefault: DnsSettings.DomesticMode = DnsSettings.DomesticMode.SYSTEM,
    val tunStack: SingBoxConfigParser.TunStack = SingBoxConfigParser.TunStack.GVISOR,
    val ipv6Enabled: Boolean = false,
    val urlTestTolerance: Int = 50,
    val multiplexEnabled: Boolean = false,
    val urlTestUrl: String = "https://www.gstatic.com/generate_204",
    val lanShareEnabled: Boolean = false,
    val lanSharePort: Int = 9090,
    val frontProxy: SingBoxConfigParser.FrontProxy = SingBoxConfigParser.FrontProxy(),
    val frontProxyTest: FrontProxyTest = FrontProxyTest.Idle,
    // routing extras
    val regionCode: String? = null,
    val customRules: List<SingBoxConfigParser.CustomRule> = emptyList(),
    val editingRuleIndex: Int = -1,
    val usableRuleSetTags: List<String> = emptyList(),
    val autoRegionUsable: Boolean = true,
    val regionCandidates: List<RegionCandidate> = emptyList(),
    val regionCandidatesLibrary: List<RegionCandidate> = emptyList(),
    val routingTab: Int = 0,
    val operatorGeoMirror: String = "",
    val operatorCatalogUrl: String = "",
    val operatorForceDohServer: String = "",
    val appConfig: AppConfig? = null,
    val noticeLatestAt: Long? = null,
    val noticeSeenAt: Long? = null,
    val allowPurchases: Boolean = true,
    val pendingRegionDownload: String? = null,
    // geo management
    val geoDownloadSource: GeoDownloadSource = GeoDownloadSource.Official,
    val geoCustomMirror: String = "",
    val geoAutoUpdate: Boolean = false,
    val isUpdatingGeo: Boolean = false,
    /** Per-site reachability probe results. */
    val siteProbes: Map<String, SiteProbeState> = emptyMap(),
    /** True when the last probe batch went through the node; false = direct. */
    val probesViaNode: Boolean = false,
    /** Result notice for geo downloads. */
    val geoNotice: String? = null,
    /** Count shown with [geoNotice]. */
    val geoNoticeArg: Int? = null,
    // rule-set library
    val geoLibraryList: List<RuleSetInfo> = emptyList(),
    val geoBuiltinList: List<RuleSetInfo> = emptyList(),
    val geoProgress: Map<String, Float> = emptyMap(),
    val geoFailed: Set<String> = emptySet(),
    val libraryCountryCodes: List<String> = emptyList(),
    val librarySiteTags: List<String> = emptyList(),
    val catalogGeositeTags: List<String> = emptyList(),
    val hasCatalog: Boolean = false,
    val speedTestMethod: SpeedTestMethod = SpeedTestMethod.Connect,
    val nodeFlagSource: NodeFlagSource = NodeFlagSource.FollowName,
    val geoStatus: String = "",
    /** Node tag → 2-letter country code from the IP library. */
    val nodeIPCountry: Map<String, String> = emptyMap(),
    /** True while a geo update is running. */
    val geoUpdating: Boolean = false,
    val geoFileInfo: GeoFileInfo? = null,
    val geoSourceUrl: String = "",

    // ui
    val language: AppLanguage = AppLanguage.System,
    /** Theme choice; System follows the host. */
    val appearance: Appearance = Appearance.System,
    /** Global haptic-feedback switch. */
    val hapticsEnabled: Boolean = true,
    /** Pill title; defaults to AnyNetGo. */
    val siteName: String = "AnyNetGo",
    /** Localized variants of [siteName]. */
    val siteNameLocalized: Map<String, String>? = null,
    /** Version labels for the About screen. */
    val libboxVersion: String = "1.13.13",
    val appVersion: String = "1.0",

    // in-app updates
    val updateChecking: Boolean = false,
    val updateState: UpdateState? = null,
    val updateCanInstall: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Float = 0f,
    val updateDownloaded: Boolean = false,
    /** Update card collapsed to its header bar. */
    val updateMinimized: Boolean = false,
    /** True while a downloaded update is being handed to the installer. */
    val installingUpdate: Boolean = false,

    // shortcut opt-in prompt
    val shortcutDontAsk: Boolean = false,

    // --- device pairing (sync) ---------------------------------------------
    val pairingStatus: PairingStatus = PairingStatus.Idle,
    /** Pairing payload rendered as a QR image. */
    val pairingQrPayload: String? = null,
    /** Pairing message from the server. */
    val pairingMessage: String? = null,
)

/**
 * Explicit Light or Dark ignores themeMode and systemDark; only System consults them.
 */
fun resolveDark(appearance: Appearance, themeMode: String?, systemDark: Boolean): Boolean = when (appearance) {
    Appearance.Light -> false
    Appearance.Dark -> true
    // System appearance follows the theme mode first, then the device setting.
    Appearance.System -> when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> systemDark
    }
}
