package win.nextbit.anynetgo.shared.presentation

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.gateway.GatewayErrorMessage
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.AppUserAgent
import win.nextbit.anynetgo.shared.net.SiteProber
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.pairing.DevicePairing
import win.nextbit.anynetgo.shared.update.UpdateInstaller
import win.nextbit.anynetgo.shared.update.UpdateState

/** Reason shown when the login session has expired. */
const val SESSION_EXPIRED = "登录已过期，请重新登录"
/** Reason shown when no gateway could be reached. */
const val GATEWAY_UNREACHABLE = "无法连接服务器，请稍后重试"
/** Reason shown when the account's device limit has been reached. */
const val DEVICE_LIMIT_REACHED = "设备数量已达上限"

/** The selector tag to use: the first group tag that is not [autoTag], else the first group tag,
 *  else the first live group that is not [autoTag], else the first live group. null = no groups
 *  at all. */
fun selectorTagFor(
    groupTags: List<String>,
    liveGroups: Map<String, String>,
    autoTag: String?,
) : String? = groupTags.firstOrNull { it != autoTag }
    ?: groupTags.firstOrNull()
    ?: liveGroups.keys.firstOrNull { it != autoTag }
    ?: liveGroups.keys.firstOrNull()

/**
 * The auto-rediscover retry delay: 5 s up to the first failure, then 5 s * 2^(streak-1),
 * clamped at 300 s.
 */
fun autoRetryStartMs(rediscoverStreak: Int): Long =
    if (rediscoverStreak <= 1) 5_000L
    else (5_000L shl (rediscoverStreak - 1).coerceAtMost(6)).coerceAtMost(300_000L)

/**
 * The view model a platform shell drives. Each public entry launches its job in [scope] and
 * returns the Job; the screen state is [state].
 */
class AppViewModel(
    internal val auth: AuthService,
    internal val tunnel: TunnelController,
    private val siteProber: SiteProber,
    private val updateInstaller: UpdateInstaller? = null,
    private val shortcutCreator: ShortcutCreator? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Gateway base chosen by the last successful prepare. */
    internal var selectedBase: String = ""
    internal var rediscoverStreak: Int = 0
    /** Bumped by each probe batch, so results of an older batch are dropped. */
    @Volatile internal var siteProbeEpoch: Int = 0

    init {
        // The tunnel's flows feed the UiState fields of the same meaning.
        scope.launch { tunnel.status.collect { v -> _state.update { it.copy(tunnel = v) } } }
        scope.launch { tunnel.traffic.collect { v -> _state.update { it.copy(traffic = v) } } }
        scope.launch { tunnel.latencies.collect { v -> _state.update { it.copy(latencies = it.latencies + v) } } }
        scope.launch { tunnel.groups.collect { v -> _state.update { it.copy(groups = v) } } }
        scope.launch { tunnel.connectedSeconds.collect { v -> _state.update { it.copy(connectedSeconds = v) } } }
        scope.launch { tunnel.logs.collect { v -> _state.update { it.copy(tunnelLogs = v) } } }
        scope.launch { tunnel.degraded.collect { v -> _state.update { it.copy(connectionDegraded = v) } } }
        auth.setDeviceRevokedHandler { reason -> fail(reason) }
        auth.setDeviceLimitHandler { fail(DEVICE_LIMIT_REACHED) }
    }

    // === Entries ===

    fun start(): Job = scope.launch { runStart(auth) }

    fun submitCode(code: String): Job = scope.launch { resumeWithCode(auth, code.trim(), silent = false) }

    fun login(username: String, password: String): Job = scope.launch {
        _state.update { it.copy(username = username, password = password, isWorking = true, errorMessage = null) }
        loginResult(auth, selectedBase, _state.value)
            .onSuccess {
                _state.update { it.copy(phase = AppPhase.Dashboard, isWorking = false) }
                auth.onReauthenticated()
                loadNodes()
                loadSubscription()
            }
            .onFailure { e -> fail(GatewayErrorMessage.key(e)) }
    }

    fun speedTest(): Job = scope.launch {
        val s = _state.value
        _state.update { it.copy(isSpeedTesting = true, testedNodes = s.nodes.map { n -> n.tag }.toSet()) }
        if (s.speedTestMethod == SpeedTestMethod.Connect) {
            selectorTagFor(s.groupTags, s.groups, s.autoNodeTag)?.let { tunnel.urlTest(it) }
            runConnectSpeedTestIcmpFallback()
        } else {
            measureAllNodes(s.nodes, forceIcmp = s.speedTestMethod == SpeedTestMethod.Icmp)
        }
        _state.update { it.copy(isSpeedTesting = false) }
    }

    fun testFrontProxy(): Job = scope.launch {
        _state.update { it.copy(frontProxyTest = FrontProxyTest.Testing) }
        testFrontProxy(_state.value.frontProxy)
    }

    fun verifyLogPassword(password: String): Job = scope.launch { verifyLogPassword(auth, password) }

    fun probeSites(): Job {
        val epoch = ++siteProbeEpoch
        val hosts = SiteReachability.SITES.map { it.host }
        _state.update {
            it.copy(
                siteProbes = hosts.associateWith { SiteProbeState.Testing },
                probesViaNode = siteProber.viaNode(it.tunnel == TunnelStatus.On),
            )
        }
        return scope.launch { hosts.forEach { host -> launch { probeSite(siteProber, host, epoch) } } }
    }

    fun completeScanLogin(qrPayload: String): Job = scope.launch {
        val (id, peerPub) = DevicePairing.parseQRPayload(qrPayload)
            ?: return@launch _state.update { it.copy(pairingStatus = PairingStatus.Failed, pairingMessage = "二维码无效") }
        val session = auth.currentSession()
            ?: return@launch _state.update { it.copy(pairingStatus = PairingStatus.Failed, pairingMessage = "请先登录") }
        _state.update { it.copy(pairingStatus = PairingStatus.Completing, pairingMessage = null) }
        completeScanLogin(auth.platformCode() ?: _state.value.platformCode, session, auth, peerPub, id)
    }

    fun checkUpdate(platforms: List<String>, build: Int): Job = scope.launch {
        _state.update { it.copy(updateChecking = true) }
        val lang = resolveLocaleTag(_state.value.language.tag, Locale.getDefault().toLanguageTag())
        val verdict = auth.checkUpdate(platforms, build, lang) ?: UpdateState.Unknown
        _state.update { it.copy(updateChecking = false, updateState = verdict) }
    }

    /** Installs a verified download as it is; otherwise downloads, verifies and installs it. */
    fun installUpdate(): Job = scope.launch {
        val avail = _state.value.updateState as? UpdateState.Available ?: return@launch
        val installer = updateInstaller ?: return@launch
        if (!installer.isDownloaded(avail.url, avail.size, avail.sha256)) {
            _state.update { it.copy(updateDownloading = true, updateProgress = 0f, updateDownloaded = false) }
            val r = installer.downloadAndInstall(avail.url, avail.size, avail.sha256, { p -> _state.update { it.copy(updateProgress = p) } })
            _state.update { it.copy(updateDownloading = false, updateDownloaded = r.isSuccess) }
            r.onFailure { e -> fail(e.message ?: "安装失败") }
            return@launch
        }
        _state.update { it.copy(installingUpdate = true) }
        installDownloadedUpdate(installer, avail)
    }

    fun refreshAccount(): Job = scope.launch {
        refreshAccountCfg()
        refreshAccountSub()
    }

    // === Members the internal functions call ===

    internal fun setPhase(phase: AppPhase) = _state.update { it.copy(phase = phase) }

    /** TenantBranding's fields into the UiState fields of the same meaning; pushes its UA. */
    internal fun applyBranding(branding: TenantBranding) {
        AppUserAgent.set(branding.ua)
        _state.update {
            it.copy(
                siteName = branding.siteName,
                siteNameLocalized = branding.siteNameLocalized,
                subtitle = branding.subtitle,
                logoUrl = branding.logoUrl,
                primaryHex = branding.primaryHex,
                primarySpec = branding.primarySpec,
                themeMode = branding.mode,
                themeColors = branding.themeColors,
                operatorGeoMirror = branding.geoMirror,
                operatorCatalogUrl = branding.geoCatalogUrl,
                operatorForceDohServer = branding.forceDohServer,
                appConfig = branding.config,
            )
        }
    }

    /** Dashboard without a reachable server: the session stays, the reason is shown. */
    internal fun enterOfflineDashboard(reason: String) = _state.update {
        it.copy(phase = AppPhase.Dashboard, offlineMode = true, isWorking = false, codeRetryAttempt = 0,
            notice = reason, toastTick = it.toastTick + 1)
    }

    internal fun goOffline(reason: String) = _state.update {
        it.copy(phase = AppPhase.Offline(reason), offlineMode = true, isWorking = false, codeRetryAttempt = 0)
    }

    internal fun notify(text: String) = _state.update { it.copy(notice = text, toastTick = it.toastTick + 1) }

    internal fun fail(text: String) = _state.update {
        it.copy(errorMessage = text, isWorking = false, toastTick = it.toastTick + 1)
    }

    /** Creates the site shortcut unless unsupported, already pinned or the user said don't ask. */
    internal suspend fun offerShortcut(code: String, branding: TenantBranding) {
        val creator = shortcutCreator ?: return
        if (!creator.isSupported || creator.isPinned(code) || _state.value.shortcutDontAsk) return
        val icon = runCatching { auth.siteLogo(branding.logoUrl) }.getOrNull()
        creator.createSiteShortcut(code, branding.siteName, icon)
    }

    /** Node list from the fetched config, with node tags and metadata merged in. */
    internal suspend fun loadNodes() {
        _state.update { it.copy(isLoadingNodes = true, nodesError = null) }
        runCatching { auth.fetchNodeList(_state.value.libboxVersion) }
            .onSuccess { data ->
                val lang = resolveLocaleTag(_state.value.language.tag, Locale.getDefault().toLanguageTag())
                val extra = runCatching { auth.loadNodeTags(lang) }.getOrNull()
                val nodes = data.nodes.map { n ->
                    n.copy(tags = extra?.tags?.get(n.tag) ?: n.tags, meta = extra?.nodes?.get(n.tag) ?: n.meta)
                }
                _state.update {
                    it.copy(nodes = nodes, autoNodeTag = data.autoTag, groupTags = data.groupTags,
                        isLoadingNodes = false, nodesLoaded = true)
                }
            }
            .onFailure { e ->
                _state.update { it.copy(isLoadingNodes = false, nodesLoaded = true, nodesError = GatewayErrorMessage.key(e)) }
            }
    }

    internal suspend fun loadSubscription() {
        reloadSubscription()
    }

    /** Fetches the subscription into state; false when the fetch failed. */
    internal suspend fun reloadSubscription(): Boolean = runCatching { auth.fetchSubscription() }
        .onSuccess { sub -> _state.update { it.copy(subscription = sub, nowEpochSeconds = auth.nowEpochSeconds()) } }
        .isSuccess

    /** Refreshes the tenant branding; false when nothing came back. */
    internal suspend fun refreshAppConfig(): Boolean {
        val branding = runCatching { auth.refreshAppConfig() }.getOrNull() ?: return false
        applyBranding(branding)
        return true
    }
}
