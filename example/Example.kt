// The shell's part and no more: starts the gateway and API-center stand-ins on 127.0.0.1, builds
// the real classes, starts the view model, enters an access code and prints each phase and message.
// The licence server refuses every code, so the run ends on Locked(reason).
// Run from the project root: mvn -q test-compile exec:java
package example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.ApiCenterStub
import stubs.GatewayStub
import stubs.TunnelStub
import win.nextbit.anynetgo.shared.crypto.SoftwareDeviceKey
import win.nextbit.anynetgo.shared.net.HttpSiteProber
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.NetworkAuthService
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

fun main() = runBlocking {
    val gateway = GatewayStub().start()
    val apiCenter = ApiCenterStub().start()
    val http = HttpClient(CIO)
    val auth = NetworkAuthService(
        http, InMemoryKeyValueStore(), SoftwareDeviceKey.generate(),
        apiCenterIndexUrls = listOf(apiCenter.indexUrl),
        apiCenterStaticBases = listOf(apiCenter.baseUrl),
    )
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val vm = AppViewModel(auth, TunnelStub(), HttpSiteProber(http), scope = scope)
    val printer = launch(Dispatchers.Unconfined) {
        vm.state.map { Triple(it.phase, it.errorMessage, it.notice) }.distinctUntilChanged().collect { (phase, error, notice) ->
            println("phase: $phase" + listOfNotNull(error, notice).joinToString("") { "  message: $it" })
        }
    }
    vm.start().join()
    vm.submitCode("demo.example.com").join()
    printer.cancel()
    scope.cancel()
    http.close()
    apiCenter.stop()
    gateway.stop()
}
