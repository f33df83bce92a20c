// Stands in for the VPN engine (the device's tunnel, not available here): a TunnelController
// whose flows a test may set; tcpLatency is a timed TCP connect, icmpLatency a timed
// reachability check; urlTest/selectOutbound/setClashMode only record what they were asked.
package stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.TunnelController

class TunnelStub : TunnelController {
    override val status = MutableStateFlow(TunnelStatus.Off)
    override val traffic = MutableStateFlow(TrafficStats())
    override val latencies = MutableStateFlow<Map<String, Int>>(emptyMap())
    override val groups = MutableStateFlow<Map<String, String>>(emptyMap())
    override val connectedSeconds = MutableStateFlow(0L)
    override val logs = MutableStateFlow<List<String>>(emptyList())
    override val degraded = MutableStateFlow(false)

    /** Groups urlTest was asked to test, in order. */
    val urlTests = CopyOnWriteArrayList<String>()
    /** (group, outbound) pairs selectOutbound was asked for, in order. */
    val selections = CopyOnWriteArrayList<Pair<String, String>>()
    /** Clash modes setClashMode was asked for, in order. */
    val clashModes = CopyOnWriteArrayList<String>()

    override fun urlTest(group: String) {
        urlTests += group
    }

    override fun selectOutbound(group: String, tag: String) {
        selections += group to tag
    }

    override fun setClashMode(mode: String) {
        clashModes += mode
    }

    override suspend fun tcpLatency(host: String, port: Int, timeoutMs: Int): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val t0 = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        }.getOrNull()
    }

    override suspend fun icmpLatency(host: String, timeoutMs: Int): Int? = withContext(Dispatchers.IO) {
        runCatching {
            val t0 = System.nanoTime()
            if (!InetAddress.getByName(host).isReachable(timeoutMs)) return@runCatching null
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        }.getOrNull()
    }
}
