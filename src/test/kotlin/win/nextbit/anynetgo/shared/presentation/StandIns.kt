/*
 * Starts a GatewayStub and ApiCenterStub on loopback and builds, per app call, the
 * NetworkAuthService and AppViewModel wiring that a shell builds, pointed at those servers. Each
 * App gets its own in-memory store, device key, TunnelStub and coroutine scope, while the HTTP
 * clients and the servers are shared. Every scope is recorded so that close can cancel them before
 * it closes the clients and stops the servers. ready and loggedIn move an App past the gate by
 * calling prepare and login directly.
 */
package win.nextbit.anynetgo.shared.presentation

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import stubs.ApiCenterStub
import stubs.GatewayStub
import stubs.TunnelStub
import win.nextbit.anynetgo.shared.crypto.SoftwareDeviceKey
import win.nextbit.anynetgo.shared.net.HttpSiteProber
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore
import win.nextbit.anynetgo.shared.update.UpdateInstaller

/** The stand-ins on 127.0.0.1 and the real classes a shell builds, one view model per [app] call. */
class StandIns : AutoCloseable {
    companion object {
        const val CODE = "demo.example.com"
        const val OTHER_USER = "other@example.com"
        const val OTHER_PASSWORD = "other-pass"

        /** A base on 127.0.0.1 where nothing listens. */
        fun deadBase(): String = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    }

    /**
     * Two accounts are seeded, the demo user and OTHER_USER; every App generates a new device key,
     * and the limit of 100 sets how many devices the gateway allows.
     */
    val gateway = GatewayStub(users = mapOf(GatewayStub.DEMO_USER to GatewayStub.DEMO_PASSWORD, OTHER_USER to OTHER_PASSWORD), deviceLimit = 100).start()
    val center = ApiCenterStub().start()
    val http = HttpClient(CIO)
    /** Site probes leave through a proxy on 127.0.0.1 (as through the node), so no test reaches a public host. */
    private val probeHttp = HttpClient(CIO) { engine { proxy = ProxyBuilder.http(Url(gateway.baseUrl)) } }
    /**
     * Collects each App's scope so close can cancel any jobs the view model left running.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    inner class App(centerUp: Boolean, installer: UpdateInstaller?, dispatcher: CoroutineDispatcher) {
        val store = InMemoryKeyValueStore()
        // A loopback port that was just freed; with centerUp false, both api-center URLs point
        // here, so lookups fail with a refused connection.
        private val dead = deadBase()
        val auth = NetworkAuthService(
            http, store, SoftwareDeviceKey.generate(),
            apiCenterIndexUrls = listOf(if (centerUp) center.indexUrl else "$dead/index.json"),
            apiCenterStaticBases = listOf(if (centerUp) center.baseUrl else dead),
        )
        val tunnel = TunnelStub()
        // SupervisorJob stops one failing child from cancelling the view model's other jobs; the
        // scope is also registered for close.
        val scope = CoroutineScope(SupervisorJob() + dispatcher).also { scopes += it }
        val vm = AppViewModel(auth, tunnel, HttpSiteProber(probeHttp), installer, null, scope)

        /** Behind the gate: prepare on [base] and sit on Login with the code entered. */
        suspend fun ready(base: String = gateway.baseUrl): PrepareOutcome.Ready {
            // The cast throws if prepare returns anything other than Ready, which fails the
            // calling test at this point.
            val r = auth.prepare(listOf(base)) as PrepareOutcome.Ready
            vm.selectedBase = r.base
            // Sets the phase and the platform code directly in the view model state, so tests
            // start on Login without going through the gate flow.
            vm._state.update { it.copy(phase = AppPhase.Login, platformCode = CODE) }
            return r
        }

        suspend fun loggedIn(base: String = gateway.baseUrl) {
            ready(base)
            // join waits for the login job to finish, so its state changes are in place when
            // loggedIn returns.
            vm.login(GatewayStub.DEMO_USER, GatewayStub.DEMO_PASSWORD).join()
        }

        // Suspends until a state matching p is emitted, and fails with a timeout after 5 seconds.
        suspend fun until(p: (UiState) -> Boolean): UiState = withTimeout(5_000) { vm.state.first(p) }
    }

    fun app(centerUp: Boolean = true, installer: UpdateInstaller? = null, dispatcher: CoroutineDispatcher = Dispatchers.Default) =
        App(centerUp, installer, dispatcher)

    override fun close() {
        // Scopes are cancelled before the clients close, so no running job is left using a closed
        // client.
        scopes.forEach { it.cancel() }
        http.close()
        probeHttp.close()
        center.stop()
        gateway.stop()
    }
}
