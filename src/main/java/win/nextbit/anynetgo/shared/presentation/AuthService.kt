package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.gateway.NoticeSummary
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.pairing.PairingClient
import win.nextbit.anynetgo.shared.update.UpdateState

/** The network/auth surface the ViewModel needs, kept behind an interface so it can be faked
 *  in tests. */
interface AuthService {
    /** Prepare the gateways for the given [apis] before login. */
    suspend fun prepare(apis: List<String>): PrepareOutcome

    /** Refresh the tenant app config; the default does nothing and returns null. */
    suspend fun refreshAppConfig(): TenantBranding? = null

    /** All gateways failed to connect. No-op by default. */
    fun noteGatewaysUnreachable() {}

    /** A gateway served a request successfully. No-op by default. */
    fun noteWorkingGateway(working: String) {}

    /** Code gate: resolve [code] into an [AccessOutcome]. */
    suspend fun resolveAccess(code: String): AccessOutcome

    /**
     * The outcome is reported through Result. Success carries nothing beyond Unit.
     */
    suspend fun login(base: String, code: String, username: String, password: String): Result<Unit>
    /**
     * invite may be null when none is given.
     */
    suspend fun register(
        base: String,
        code: String,
        email: String,
        password: String,
        emailCode: String,
        invite: String?,
    ): Result<Unit>

    /**
     * Unlike login and register, this takes no code.
     */
    suspend fun forgot(base: String, email: String, emailCode: String, newPassword: String): Result<Unit>

    /** Send an e-mail verification code; [scene] names the purpose on the server side. */
    suspend fun sendEmailCode(base: String, email: String, scene: String): Result<Unit>

    /**
     * null when no code has been persisted.
     */
    fun loadPersistedCode(): String?
    fun hasSession(): Boolean
    /**
     * clearSession and forgetCode are separate calls, so the session can be dropped while the
     * stored code is kept.
     */
    fun clearSession()
    fun forgetCode()

    /** Delete the locally persisted device certificate. No-op by default. */
    fun dropDeviceCert() {}

    /** Called after a successful re-authentication; drops the device certificate by default. */
    fun onReauthenticated() {
        // The default calls dropDeviceCert, which is itself a no-op by default, so nothing is
        // deleted unless one of the two is overridden.
        dropDeviceCert()
    }

    /** Register a handler for device revocation. No-op by default. */
    fun setDeviceRevokedHandler(handler: (String) -> Unit) {}

    /** Register a handler for the device-limit fault. No-op by default. */
    fun setDeviceLimitHandler(handler: () -> Unit) {}

    /** Rank self-update sources; the default keeps the candidates' order. */
    suspend fun rankUpdateSources(candidates: List<String>, expectSize: Long): List<String> = candidates
    /**
     * No-op by default. The default rankUpdateSources keeps the candidates' order, so any winner
     * recorded here has no effect unless both are overridden.
     */
    fun noteUpdateSourceWinner(url: String) {}
    /**
     * Abstract, unlike most hooks here, so every implementation must provide it.
     */
    fun clearConfigCache()

    /** The adopted session (logged in); null before login. */
    fun currentSession(): Session?

    fun platformCode(): String?

    // === Dashboard ===
    /** Adopt restored login credentials. */
    fun adoptSession(code: String, token: String, subToken: String)
    fun pairingClient(): PairingClient
    /**
     * Both fetches take coreVersion, so each request is tied to the engine version passed in.
     */
    suspend fun fetchSingBoxConfig(coreVersion: String): String
    suspend fun fetchNodeList(coreVersion: String): NodeListData
    /** Latency probe; the default returns null. */
    suspend fun probeLatencies(timeoutMs: Int, icmp: Boolean): Map<String, Int?>? = null
    /** Subscription metadata for the current session. */
    suspend fun fetchSubscription(): Subscription
    /** Node tags for the given language. */
    suspend fun loadNodeTags(lang: String?): NodeTagsResult?

    /** UI ticket for linked panel pages. null = fetch failed. */
    suspend fun uiTicket(): String? = null

    /** Notice-badge probe; the default reports [NoticeSummary.Failed]. */
    suspend fun noticeSummary(): NoticeSummary? = NoticeSummary.Failed

    /** Store the seen high-water mark for notices. No-op by default. */
    fun setNoticeSeenAt(epochSeconds: Long) {}

    /** The seen high-water mark for notices; null by default. */
    fun noticeSeenAt(): Long? = null

    /** Panel single-use ticket for the current account. null = fetch failed. */
    suspend fun panelTicket(): PanelTicket? = null

    /** Engine update verdict. */
    suspend fun checkUpdate(
        platforms: List<String>,
        build: Int,
        lang: String,
    ): UpdateState?
    suspend fun verifyLogPassword(password: String): LogVerifyResult?
    /** Password-confirmed account deletion. */
    suspend fun deleteAccount(password: String, lang: String): Result<Unit>

    // === Cross-cutting ===
    fun nowEpochSeconds(): Long
    /** Fetch an icon by URL. */
    suspend fun downloadIcon(url: String): ByteArray?
    /** Fetch the site logo from [url]. */
    suspend fun siteLogo(url: String?): ByteArray?

}
