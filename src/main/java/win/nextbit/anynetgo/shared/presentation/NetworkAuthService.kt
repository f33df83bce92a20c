/*
 * Runs the client's account flow against the network: resolveAccess checks a code through the
 * access gate, prepare expands the allowed APIs into gateway candidates, selects one and loads the
 * app config, and later calls build a GatewayClient on the selected base. The mutable fields code,
 * base, candidates, appConfig and startup are shared between these calls, so prepare must succeed
 * before any call that relies on the default base. Session tokens, the saved code and the access
 * cache are kept in store under the companion keys. Failures come back as Result, null or outcome
 * values, and cancellation is always rethrown.
 */
package win.nextbit.anynetgo.shared.presentation

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import win.nextbit.anynetgo.shared.apicenter.AccessGate
import win.nextbit.anynetgo.shared.apicenter.ApiCacheStorage
import win.nextbit.anynetgo.shared.apicenter.ApiCenterPayloadSource
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver
import win.nextbit.anynetgo.shared.apicenter.ApiConstants
import win.nextbit.anynetgo.shared.apicenter.ApiStore
import win.nextbit.anynetgo.shared.apicenter.EndpointSelector
import win.nextbit.anynetgo.shared.apicenter.GatewayEndpointResolver
import win.nextbit.anynetgo.shared.config.NodeTagsResult
import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer
import win.nextbit.anynetgo.shared.devicebind.DeviceBinding
import win.nextbit.anynetgo.shared.devicebind.DeviceBindingMessage
import win.nextbit.anynetgo.shared.devicebind.DeviceBindingStore
import win.nextbit.anynetgo.shared.devicebind.DeviceRevokedException
import win.nextbit.anynetgo.shared.devicebind.DeviceUnusableException
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.GatewayErrorMessage
import win.nextbit.anynetgo.shared.gateway.GatewayException
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.gateway.Subscription
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.LocalizedText
import win.nextbit.anynetgo.shared.net.RetryPolicy
import win.nextbit.anynetgo.shared.pairing.PairingClient
import win.nextbit.anynetgo.shared.store.AppConfigStore
import win.nextbit.anynetgo.shared.store.KeyValueStore
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.shared.update.VersionChecker

/**
 * The network [AuthService]: the access code is checked with the API center ([AccessGate]),
 * the tenant's gateway is picked from the APIs it allows, and every account call then goes to
 * a [GatewayClient] on that base, failing over to the other candidates. The saved code and the
 * session live in [store].
 */
class NetworkAuthService(
    private val httpClient: HttpClient,
    private val store: KeyValueStore,
    deviceKey: DeviceKeyAgreer?,
    apiCenterIndexUrls: List<String> = ApiConstants.API_CENTER_OSS_INDEX_URLS,
    apiCenterStaticBases: List<String> = ApiConstants.API_CENTER_STATIC_BASES,
    plat: String = "jvm",
    deviceName: String = "AnyNetGo",
) : AuthService {
    /**
     * A single resolver instance is shared by the access gate's payload source and the pairing
     * client.
     */
    private val resolver = ApiCenterResolver(httpClient, store, apiCenterIndexUrls, apiCenterStaticBases)
    /**
     * The gate's offline cache goes to store under K_ACCESS_CACHE through the inner
     * KeyValueCacheStorage.
     */
    private val accessGate = AccessGate(ApiCenterPayloadSource(httpClient, resolver), ApiStore(KeyValueCacheStorage()))
    private val endpointResolver = GatewayEndpointResolver(httpClient)
    private val endpointSelector = EndpointSelector(httpClient)
    private val appConfigStore = AppConfigStore(store)
    private val bindingStore = DeviceBindingStore(store)
    private val binding = DeviceBinding(bindingStore, deviceKey, plat, deviceName, now = System::currentTimeMillis)
    private val pairing = PairingClient(httpClient, resolver = resolver)

    /** The code last put through the gate; its app config is cached under it. */
    private var code: String? = null
    /** The selected gateway base (moved to whichever base last answered) and the other candidates. */
    private var base: String? = null
    /**
     * Filled by prepare and passed as fallbacks to every GatewayClient; it stays empty until
     * prepare runs.
     */
    private var candidates: List<String> = emptyList()
    /**
     * The last resolved app config. checkUpdate reads its manifest URLs, so until prepare has
     * loaded a config, update checks get an empty list.
     */
    private var appConfig: AppConfig? = null
    /** The first enrolment check of the process counts as the startup one (always renews). */
    private var startup = true
    /**
     * Set through setDeviceRevokedHandler and setDeviceLimitHandler; they do nothing until then.
     */
    private var onRevoked: (String) -> Unit = {}
    private var onLimit: () -> Unit = {}

    override suspend fun resolveAccess(code: String): AccessOutcome {
        // The code is kept even when the outcome is Blocked, and prepare and refreshAppConfig use
        // it as the app config cache key.
        this.code = code
        val now = nowEpochSeconds()
        // A still-fresh cached decision skips the network; only without one is the API center
        // asked. On Allowed, the API list comes from the gate's last result and is empty when it
        // has none.
        return when (val d = accessGate.freshCachedDecision(code, now) ?: accessGate.evaluate(code, now)) {
            is AccessGate.Decision.Allowed -> AccessOutcome.Allowed(accessGate.result?.apis.orEmpty())
            is AccessGate.Decision.Blocked -> AccessOutcome.Blocked(d.reason)
            is AccessGate.Decision.Unreachable -> AccessOutcome.Unreachable(d.reason)
        }
    }

    /**
     * Any failure becomes Failed, with a message key and whether a retry could help; cancellation
     * is rethrown first.
     */
    override suspend fun prepare(apis: List<String>): PrepareOutcome = try {
        // Candidates are overwritten before selection, so they stay updated even if select then
        // throws.
        candidates = endpointResolver.expand(apis)
        val selected = endpointSelector.select(candidates)
        // A failed app-config fetch falls back to the last good one.
        val fetched = orNull { gateway(selected).fetchAppConfigJson() }
        // The key is the code from resolveAccess or, after a restart, the persisted one. A null
        // fetched value makes the store fall back.
        appConfig = appConfigStore.resolve(code ?: loadPersistedCode(), fetched).config
        // Ready reports selected, even if a failover moved base to another candidate during the
        // fetch.
        PrepareOutcome.Ready(selected, branding(appConfig))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        PrepareOutcome.Failed(GatewayErrorMessage.key(e), RetryPolicy.isTransient(e))
    }

    /**
     * Returns null both when the fetch fails and when the result is not fresh, so the caller keeps
     * its branding; appConfig changes only on a fresh result.
     */
    override suspend fun refreshAppConfig(): TenantBranding? {
        val fetched = orNull { gateway().fetchAppConfigJson() } ?: return null
        val resolved = appConfigStore.resolve(code ?: loadPersistedCode(), fetched)
        if (!resolved.fresh) return null
        appConfig = resolved.config
        return branding(appConfig)
    }

    /**
     * On success, login and register save the new session under this code through adopt.
     * gateway(base) also makes this base the selected one.
     */
    override suspend fun login(base: String, code: String, username: String, password: String): Result<Unit> =
        attempt { adopt(code, gateway(base).login(username, password)) }

    override suspend fun register(
        base: String,
        code: String,
        email: String,
        password: String,
        emailCode: String,
        invite: String?,
    ): Result<Unit> = attempt { adopt(code, gateway(base).register(email, password, emailCode, invite)) }

    /**
     * Forgot and sendEmailCode never touch the stored session.
     */
    override suspend fun forgot(base: String, email: String, emailCode: String, newPassword: String): Result<Unit> =
        attempt { gateway(base).forgotPassword(email, emailCode, newPassword) }

    override suspend fun sendEmailCode(base: String, email: String, scene: String): Result<Unit> =
        attempt { gateway(base).sendEmailCode(email, scene) }

    /**
     * hasSession needs both the token and the sub token to be present.
     */
    override fun loadPersistedCode(): String? = store.getString(K_CODE)
    override fun hasSession(): Boolean = currentSession() != null

    /**
     * Clears the session keys but keeps K_CODE, so the code is still there on the next start;
     * forgetCode removes it.
     */
    override fun clearSession() {
        listOf(K_TOKEN, K_SUB_TOKEN, K_PLATFORM_CODE).forEach(store::remove)
    }

    override fun forgetCode() = store.remove(K_CODE)

    /** Nothing is cached here: every config fetch goes to the gateway. */
    override fun clearConfigCache() {}

    /**
     * A token without a sub token counts as no session.
     */
    override fun currentSession(): Session? {
        val token = store.getString(K_TOKEN) ?: return null
        return store.getString(K_SUB_TOKEN)?.let { Session(token, it) }
    }

    /** The code the current session was issued under. */
    override fun platformCode(): String? = store.getString(K_PLATFORM_CODE)

    /**
     * Writes the same code to K_CODE and K_PLATFORM_CODE, so platformCode still tells which code
     * issued the session after forgetCode removes K_CODE.
     */
    override fun adoptSession(code: String, token: String, subToken: String) {
        store.putString(K_CODE, code)
        store.putString(K_PLATFORM_CODE, code)
        store.putString(K_TOKEN, token)
        store.putString(K_SUB_TOKEN, subToken)
    }

    override fun pairingClient(): PairingClient = pairing

    override suspend fun fetchSingBoxConfig(coreVersion: String): String {
        // gateway() and session() throw IllegalStateException when no base is selected or nobody
        // is logged in. startup is cleared only after ensureEnrolled returns, so if the first
        // attempt throws, the next one still counts as startup.
        val gateway = gateway()
        val session = session()
        // An enrolment failure is not fatal: fetchConfig then takes the no-cert path and reports why.
        binding.ensureEnrolled(gateway, session, startup).also { startup = false }
        val config = try {
            binding.fetchConfig(gateway, session, coreVersion)
        } catch (e: DeviceRevokedException) {
            // The handler gets a user message built from the reason, and the exception is rethrown
            // so the caller still fails.
            onRevoked(DeviceBindingMessage.forRevoked(e.reason))
            throw e
        }
        // The limit handler fires only for a null config with DeviceLimitReached; any other null
        // reason just throws DeviceUnusableException naming it.
        if (config == null && binding.noConfigReason == DeviceBinding.NoConfigReason.DeviceLimitReached) onLimit()
        return config ?: throw DeviceUnusableException("no config: ${binding.noConfigReason}")
    }

    /**
     * Delegates to bindingStore.dropCert; the session keys are not touched.
     */
    override fun dropDeviceCert() = bindingStore.dropCert()
    override fun setDeviceRevokedHandler(handler: (String) -> Unit) { onRevoked = handler }
    override fun setDeviceLimitHandler(handler: () -> Unit) { onLimit = handler }

    /**
     * Node lists come from a full config fetch, so enrolment runs and the revoked and limit
     * handlers can fire here too.
     */
    override suspend fun fetchNodeList(coreVersion: String): NodeListData =
        NodeListData.fromConfig(fetchSingBoxConfig(coreVersion))

    override suspend fun fetchSubscription(): Subscription = gateway().fetchSubscription(session())

    /**
     * Any failure, including no session or no selected base, gives null.
     */
    override suspend fun loadNodeTags(lang: String?): NodeTagsResult? = orNull { gateway().fetchNodeTags(session(), lang) }

    /**
     * A new VersionChecker is built on each call.
     */
    override suspend fun checkUpdate(platforms: List<String>, build: Int, lang: String): UpdateState? =
        VersionChecker(httpClient).check(platforms, build, appConfig?.update?.manifestUrls.orEmpty(), lang)

    /**
     * Only GatewayException is mapped: transient ones become Unreachable and all others
     * WrongPassword. Other exceptions, such as no session, propagate.
     */
    override suspend fun verifyLogPassword(password: String): LogVerifyResult? = try {
        if (gateway().verifyLogPassword(session(), password)) LogVerifyResult.Ok else LogVerifyResult.WrongPassword
    } catch (e: GatewayException) {
        if (RetryPolicy.isTransient(e)) LogVerifyResult.Unreachable else LogVerifyResult.WrongPassword
    }

    override suspend fun deleteAccount(password: String, lang: String): Result<Unit> =
        attempt { gateway().deleteAccount(session(), password, lang) }

    /**
     * Whole seconds since the epoch, truncated.
     */
    override fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1000

    /**
     * A non-2xx status or any failure gives null.
     */
    override suspend fun downloadIcon(url: String): ByteArray? =
        orNull { httpClient.get(url).takeIf { it.status.isSuccess() }?.readRawBytes() }

    /**
     * A null or blank URL gives null without a request.
     */
    override suspend fun siteLogo(url: String?): ByteArray? = url?.takeIf { it.isNotBlank() }?.let { downloadIcon(it) }

    /** A client on [base] (the selected one by default) that fails over to the other candidates. */
    private fun gateway(base: String? = this.base): GatewayClient {
        // Each client creation records its base as the selected one, so an explicit base from
        // login or register moves later default calls there.
        this.base = checkNotNull(base) { "no gateway selected" }
        // onWorking moves base to whichever candidate answered, so the next default call starts
        // there.
        return GatewayClient(httpClient, base, fallbackBases = candidates, onWorking = { this.base = it })
    }

    private fun session(): Session = checkNotNull(currentSession()) { "not logged in" }

    private fun adopt(code: String, session: Session) = adoptSession(code, session.token, session.subToken)

    /** The TenantBranding an app config gives; defaults when there is none. */
    private fun branding(c: AppConfig?): TenantBranding = if (c == null) TenantBranding() else TenantBranding(
        siteName = c.site?.name?.resolved()?.takeIf { it.isNotBlank() } ?: TenantBranding().siteName,
        siteNameLocalized = c.site?.name?.map,
        subtitle = c.site?.description?.let { LocalizedText(map = it).resolved() }.orEmpty(),
        logoUrl = c.site?.logo,
        primaryHex = c.theme?.primary?.value,
        primarySpec = c.theme?.primary,
        mode = c.theme?.mode,
        themeColors = c.theme?.colors,
        geoMirror = c.geo?.mirrorBase.orEmpty(),
        geoCatalogUrl = c.geo?.catalogURL.orEmpty(),
        forceDohServer = c.dns?.takeIf { it.force == true }?.forceServer.orEmpty(),
        ua = c.ua,
        config = c,
    )

    /**
     * Wraps any throwable into a failure except cancellation, which is rethrown so the coroutine
     * still cancels.
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Errors and null results both collapse to null, so callers cannot tell them apart.
     */
    private suspend fun <T> orNull(block: suspend () -> T?): T? = attempt(block).getOrNull()

    /** The access gate's offline cache, kept in [store]. */
    private inner class KeyValueCacheStorage : ApiCacheStorage {
        // An inner class so it reaches the outer store; the whole cache is one string under one
        // key.
        override fun read(): String? = store.getString(K_ACCESS_CACHE)
        override fun write(content: String) = store.putString(K_ACCESS_CACHE, content)
        override fun delete() = store.remove(K_ACCESS_CACHE)
    }

    /**
     * K_CODE and K_ACCESS_CACHE survive clearSession; only the token, sub token and platform code
     * are removed.
     */
    private companion object {
        const val K_CODE = "anynetgo.auth.code"
        const val K_PLATFORM_CODE = "anynetgo.auth.platformCode"
        const val K_TOKEN = "anynetgo.auth.token"
        const val K_SUB_TOKEN = "anynetgo.auth.subToken"
        const val K_ACCESS_CACHE = "anynetgo.auth.accessCache"
    }
}
