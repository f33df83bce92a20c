package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update
import win.nextbit.anynetgo.shared.config.SingBoxNode

/** Records a node's latency measured by ICMP ping, when one is available. */
internal suspend fun AppViewModel.fillUdpOnlyViaIcmp(node: SingBoxNode) {
    // Nodes without a server address are skipped.
    val host = node.server ?: return
    val ms = tunnel.icmpLatency(host, timeoutMs = 3000)
    // Null or non-positive results leave any existing latency for this tag unchanged.
    if (ms != null && ms > 0) {
        _state.update { it.copy(latencies = it.latencies + (node.tag to ms)) }
    }
}
