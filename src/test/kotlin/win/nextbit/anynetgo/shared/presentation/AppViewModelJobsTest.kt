/*
 * Drives AppViewModel through its user jobs against the API center, gateway and installer stubs
 * built by StandIns. The jobs are startup and code entry, offline fallback, login and node
 * loading, account refresh, speed tests, front proxy test, log unlock, scan login, update install
 * and site probes. PER_CLASS lets all tests share one StandIns, closed once in AfterAll, while
 * each test takes its view model, auth service and tunnel from s.app(). Each job returns a Job
 * that the test joins before reading vm.state.value. Some tests write vm._state directly to set
 * preconditions.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.ApiCenterStub
import stubs.GatewayStub
import stubs.InstallerStub
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.pairing.DevicePairing
import win.nextbit.anynetgo.shared.pairing.PairingClient
import win.nextbit.anynetgo.shared.presentation.StandIns.Companion.CODE
import win.nextbit.anynetgo.shared.presentation.StandIns.Companion.deadBase
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore
import win.nextbit.anynetgo.shared.update.UpdateState

/** SCOPE jobs 1-10 through AppViewModel with NetworkAuthService against the stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppViewModelJobsTest {
    private val s = StandIns()
    /**
     * This is the text expected whenever the API center cannot be reached.
     */
    private val offline = "无法连接服务器，请检查网络后重试"

    /**
     * PER_CLASS lets AfterAll be a non-static member.
     */
    @AfterAll
    fun stop() = s.close()

    @Test
    fun `start - no or blank saved code goes to EnterCode, a saved code ends Locked with the server's reason`() = runBlocking {
        val a = s.app()
        // The request count is recorded so the test can show that a blank saved code never reaches
        // the API center.
        val asked = s.center.accessRequests.size
        a.vm.start().join()
        assertEquals(AppPhase.EnterCode, a.vm.state.value.phase)
        a.auth.adoptSession(" ", "t", "st")
        a.vm.start().join()
        assertEquals(AppPhase.EnterCode, a.vm.state.value.phase)
        assertEquals(asked, s.center.accessRequests.size)
        // A real saved code is sent to the API center. Its refusal ends in Locked with the
        // server's reason, and the code stays in state.
        a.auth.adoptSession(CODE, "t", "st")
        a.vm.start().join()
        assertEquals(AppPhase.Locked(ApiCenterStub.REFUSAL), a.vm.state.value.phase)
        assertEquals(CODE, a.vm.state.value.platformCode)
    }

    @Test
    fun `submitCode trims the code and ends Locked with the server's reason`() = runBlocking {
        val a = s.app()
        // The padded code is trimmed before it is sent, and isWorking is cleared afterwards.
        a.vm.submitCode("  $CODE ").join()
        val st = a.vm.state.value
        assertEquals(AppPhase.Locked(ApiCenterStub.REFUSAL), st.phase)
        assertEquals(false, st.isWorking)
        assertEquals(CODE, s.center.accessRequests.last())
    }

    @Test
    fun `API center down - Offline without a session, offline Dashboard with one, from start and from code entry`() = runBlocking {
        val a = s.app(centerUp = false)
        // The same checks run for both entry points, and the state is reset before each case.
        for (entry in listOf(a.vm::start, { a.vm.submitCode(CODE) })) {
            a.vm._state.value = UiState()
            // Saving a code and then clearing the session leaves a code but no session, which ends
            // Offline.
            a.auth.adoptSession(CODE, "t", "st")
            a.auth.clearSession()
            entry().join()
            assertEquals(AppPhase.Offline(offline), a.vm.state.value.phase)
            a.vm._state.value = UiState()
            a.auth.adoptSession(CODE, "t", "st")
            // With a session still saved, the app opens the Dashboard in offline mode and shows
            // the offline text as a notice.
            entry().join()
            val st = a.vm.state.value
            assertEquals(AppPhase.Dashboard, st.phase)
            assertTrue(st.offlineMode)
            assertEquals(offline, st.notice)
        }
    }

    @Test
    fun `login lands on Dashboard with the node list, node tags merged in, and the subscription`() = runBlocking {
        val a = s.app()
        a.loggedIn()
        val st = a.vm.state.value
        assertEquals(AppPhase.Dashboard, st.phase)
        assertNull(st.nodesError)
        // The -01 nodes keep the order of the gateway's config, and tags and country metadata come
        // from the node-tag endpoint.
        assertEquals(listOf("hk-01", "jp-01", "sg-01", "us-01", "tw-01"), st.nodes.map { it.tag }.filter { it.endsWith("-01") })
        assertEquals(listOf("netflix", "chatgpt"), st.nodes.first { it.tag == "hk-01" }.tags)
        assertEquals("HK", st.nodes.first { it.tag == "hk-01" }.meta?.country)
        assertEquals("自动选择", st.autoNodeTag)
        assertEquals(listOf("节点选择", "自动选择"), st.groupTags)
        assertEquals(GatewayStub.DEMO_USER, st.subscription?.email)
        assertTrue(a.auth.hasSession())
    }

    @Test
    fun `a second account logged in on the same install gets its own node list`() = runBlocking {
        val a = s.app()
        a.loggedIn()
        // A second login on the same view model replaces the node list and the subscription with
        // the other account's.
        a.vm.login(StandIns.OTHER_USER, StandIns.OTHER_PASSWORD).join()
        val st = a.vm.state.value
        assertNull(st.nodesError)
        assertTrue(st.nodes.any { it.tag == "hk-01" })
        assertEquals(StandIns.OTHER_USER, st.subscription?.email)
    }

    @Test
    fun `wrong password shows GatewayErrorMessage's text and stays on Login`() = runBlocking {
        val a = s.app()
        a.ready()
        // The 401 is mapped through GatewayErrorMessage, and no session is kept.
        a.vm.login(GatewayStub.DEMO_USER, "nope").join()
        val st = a.vm.state.value
        assertEquals(AppPhase.Login, st.phase)
        assertEquals("用户名或密码错误", st.errorMessage)
        assertEquals(false, st.isWorking)
        assertEquals(false, a.auth.hasSession())
    }

    @Test
    fun `refreshAccount brings the tenant branding and subscription`() = runBlocking {
        val a = s.app()
        a.loggedIn()
        // State is cleared except for the phase, so the branding asserted next must come from this
        // refresh.
        a.vm._state.update { UiState(phase = it.phase) }
        a.vm.refreshAccount().join()
        val st = a.vm.state.value
        assertEquals("${s.gateway.baseUrl}/static/logo.png", st.logoUrl)
        assertEquals("#3B82F6", st.primaryHex)
        assertEquals("dark", st.themeMode)
        assertTrue(st.siteName != UiState().siteName)
        assertEquals(GatewayStub.DEMO_USER, st.subscription?.email)
    }

    @Test
    fun `a node list refused by the gateway is reported in nodesError`() = runBlocking {
        val a = s.app()
        a.ready()
        // Tokens the gateway does not know get a 401. The list still counts as loaded, with the
        // credentials message in nodesError.
        a.auth.adoptSession(CODE, "unknown-token", "unknown-sub")
        a.vm.loadNodes()
        val st = a.vm.state.value
        assertTrue(st.nodes.isEmpty())
        assertTrue(st.nodesLoaded && !st.isLoadingNodes)
        assertEquals("用户名或密码错误", st.nodesError)
    }

    @Test
    fun `speed test - TCP, ICMP and Connect with the ICMP fill for UDP-only nodes, tunnel flows feed the state`() = runBlocking {
        val a = s.app()
        // A listening socket on an ephemeral loopback port is the reachable TCP target, and the
        // dead base's port is the closed one.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { open ->
            val closed = deadBase().substringAfterLast(':').toInt()
            // The nodes are: open TCP, closed TCP, a UDP-only hysteria2 node on the closed port,
            // and a node without an address.
            val nodes = listOf(
                SingBoxNode("tcp", "vless", "127.0.0.1", open.localPort),
                SingBoxNode("down", "vless", "127.0.0.1", closed),
                SingBoxNode("udp", "hysteria2", "127.0.0.1", closed),
                SingBoxNode("none", "vless"),
            )
            // Each run resets latencies and sets the method and groups, so results do not carry
            // over between methods.
            suspend fun run(m: SpeedTestMethod): UiState {
                a.vm._state.update {
                    it.copy(nodes = nodes, latencies = emptyMap(), speedTestMethod = m,
                        groupTags = listOf("节点选择", "自动选择"), autoNodeTag = "自动选择")
                }
                a.vm.speedTest().join()
                return a.vm.state.value
            }
            val tcp = run(SpeedTestMethod.Tcp)
            // TCP measures only the open port, and the UDP-only node is filled in by ICMP.
            // testedNodes still lists all four, including failures.
            assertEquals(setOf("tcp", "udp"), tcp.latencies.keys)
            assertEquals(nodes.map { it.tag }.toSet(), tcp.testedNodes)
            assertEquals(false, tcp.isSpeedTesting)
            assertEquals(setOf("tcp", "down", "udp"), run(SpeedTestMethod.Icmp).latencies.keys)
            // With Connect, the tunnel gets a URL test of the selection group, and only the ICMP
            // fill lands in the state here.
            assertEquals(setOf("udp"), run(SpeedTestMethod.Connect).latencies.keys)
            assertEquals(listOf("节点选择"), a.tunnel.urlTests)
        }
        // Values pushed into the tunnel's flows must reach the state, and until waits for them.
        a.tunnel.latencies.value = mapOf("tcp" to 42)
        a.tunnel.status.value = TunnelStatus.On
        val st = a.until { it.latencies["tcp"] == 42 && it.tunnel == TunnelStatus.On }
        // The tunnel's latencies are merged in, so the earlier udp figure remains.
        assertTrue("udp" in st.latencies)
    }

    @Test
    fun `testFrontProxy - Success through a live HTTP proxy, Failure with the reason otherwise`() = runBlocking {
        val a = s.app()
        // The gateway stub's own port serves as the HTTP proxy.
        val port = s.gateway.baseUrl.substringAfterLast(':').toInt()
        suspend fun test(fp: FrontProxy): FrontProxyTest {
            // The gateway stand-in answers the proxied absolute-form GET of /ping itself.
            a.vm._state.update { it.copy(frontProxy = fp, urlTestUrl = "http://probe.invalid/ping") }
            a.vm.testFrontProxy().join()
            return a.vm.state.value.frontProxyTest
        }
        assertIs<FrontProxyTest.Success>(test(FrontProxy(type = FrontProxy.ProxyType.HTTP, server = " 127.0.0.1 ", port = port)))
        // A blank server fails validation with its own message.
        assertEquals(FrontProxyTest.Failure("请填写服务器"), test(FrontProxy(server = " ")))
        val dead = test(FrontProxy(type = FrontProxy.ProxyType.HTTP, server = "127.0.0.1", port = deadBase().substringAfterLast(':').toInt()))
        assertTrue(dead is FrontProxyTest.Failure && dead.message.isNotBlank())
    }

    @Test
    fun `verifyLogPassword - Ok unlocks the logs, a wrong password and a gone gateway show their messages`() = runBlocking {
        // This test gets its own gateway, so stopping it leaves the shared one running.
        val gw = GatewayStub().start()
        val a = s.app()
        a.loggedIn(gw.baseUrl)
        a.vm.verifyLogPassword("wrong").join()
        assertEquals("密码错误，无法开启日志", a.vm.state.value.errorMessage)
        assertEquals(false, a.vm.state.value.logUnlocked)
        a.vm.verifyLogPassword(GatewayStub.LOG_PASSWORD).join()
        // The right password both unlocks the logs and starts logging.
        assertTrue(a.vm.state.value.logUnlocked && a.vm.state.value.logRunning)
        gw.stop()
        // Once that gateway is stopped, the same call shows the unreachable message rather than
        // the wrong-password one.
        a.vm.verifyLogPassword(GatewayStub.LOG_PASSWORD).join()
        assertEquals("无法连接服务器，请稍后重试", a.vm.state.value.errorMessage)
    }

    @Test
    fun `completeScanLogin hands the session to the scanned device through the relay`() = runBlocking {
        val a = s.app()
        a.loggedIn()
        val other = PairingClient(s.http, resolver = ApiCenterResolver(s.http, InMemoryKeyValueStore(), listOf(s.center.indexUrl), emptyList()))
        val key = DevicePairing.DeviceKey.generate()
        val pair = other.start()
        val qr = DevicePairing.makeQRPayload(pair.pairID, key.publicKeyB64)
        // The view model seals the current session to the scanned device's key and pair id.
        a.vm.completeScanLogin(qr).join()
        assertEquals(PairingStatus.Success, a.vm.state.value.pairingStatus)
        val polled = other.poll(pair.pairID)
        assertEquals(PairingClient.PollStatus.COMPLETED, polled.status)
        val bundle = DevicePairing.open(polled.sealed!!, key.privateRaw, pair.pairID)
        // The sealed bundle carries the exact session tokens and the platform code.
        assertEquals(a.auth.currentSession(), Session(bundle.token, bundle.subToken))
        assertEquals(CODE, bundle.platformCode)
    }

    @Test
    fun `completeScanLogin fails on a bad QR, without a session, and on a pairing no longer open`() = runBlocking {
        val a = s.app()
        // The relay knows no pairing with this id.
        val qr = DevicePairing.makeQRPayload("no-such-pair", DevicePairing.DeviceKey.generate().publicKeyB64)
        suspend fun scan(payload: String): Pair<PairingStatus, String?> {
            a.vm.completeScanLogin(payload).join()
            return a.vm.state.value.let { it.pairingStatus to it.pairingMessage }
        }
        // This scan runs before login, so it fails on the missing session before the QR is looked
        // at.
        assertEquals(PairingStatus.Failed to "请先登录", scan(qr))
        a.loggedIn()
        assertEquals(PairingStatus.Failed to "二维码无效", scan("anynetgo://pair?v=1&id=&k=x"))
        // A valid QR for a pairing the relay does not know gives the generic failure.
        assertEquals(PairingStatus.Failed to "配对失败,请重试", scan(qr))
    }

    @Test
    fun `checkUpdate then installUpdate downloads, verifies and installs, then installs the verified download as it is, else shows the failure`() = runBlocking {
        // The installer stub records every path it is asked to install.
        val installer = InstallerStub(Files.createTempDirectory("vm-update").toFile().apply { deleteOnExit() })
        val a = s.app(installer = installer)
        a.ready()
        // Platform jvm and current version 1 make the stub's manifest report an update.
        a.vm.checkUpdate(listOf("jvm"), 1).join()
        val avail = assertIs<UpdateState.Available>(a.vm.state.value.updateState)
        assertEquals(false, a.vm.state.value.updateChecking)
        // The first install downloads with full progress, verifies and installs without an error.
        a.vm.installUpdate().join()
        a.vm.state.value.let { assertEquals(1f, it.updateProgress); assertTrue(it.updateDownloaded); assertNull(it.errorMessage) }
        // The second install reuses the verified download, so the installer has two calls and the
        // file size matches the manifest.
        a.vm.installUpdate().join()
        assertEquals(2, installer.installed.size)
        assertEquals(avail.size, File(installer.installed.last()).length())
        a.vm._state.update { it.copy(updateState = avail.copy(sha256 = "00".repeat(32))) }
        a.vm.installUpdate().join()
        // With the expected hash changed, the download is no longer marked as done and an error is
        // shown.
        a.vm.state.value.let { assertEquals(false, it.updateDownloaded); assertTrue(it.errorMessage!!.isNotBlank()) }
        // The failed attempt adds no install.
        assertEquals(2, installer.installed.size)
    }

    @Test
    fun `probeSites marks every site Testing then Done, via the node when connected, dropping an older batch`() = runBlocking {
        // A single-thread dispatcher serializes the view model's work, so the epoch bump below
        // lands before any probe result.
        val one = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        try {
            val a = s.app(dispatcher = one)
            val hosts = SiteReachability.SITES.map { it.host }
            // With the tunnel on, probes go through the node.
            a.tunnel.status.value = TunnelStatus.On
            a.until { it.tunnel == TunnelStatus.On }
            // The batch's results land on the view model's one thread, after the epoch moved on.
            val stale = withContext(one) { a.vm.probeSites().also { a.vm.siteProbeEpoch++ } }
            stale.join()
            // The stale batch's results are dropped, so every site stays Testing.
            assertEquals(hosts.associateWith { SiteProbeState.Testing }, a.vm.state.value.siteProbes)
            assertTrue(a.vm.state.value.probesViaNode)
            // A current batch ends with every site Done, keyed in SITES order.
            a.vm.probeSites().join()
            assertEquals(hosts, a.vm.state.value.siteProbes.keys.toList())
            assertTrue(a.vm.state.value.siteProbes.values.all { it is SiteProbeState.Done })
        } finally {
            // Closing the dispatcher ends its thread.
            one.close()
        }
    }
}
