/*
 * Records one node's latency by tag, probing TCP (port defaulting to 443) unless ICMP is forced or
 * the node is UDP-only.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update

import win.nextbit.anynetgo.shared.config.SingBoxNode

internal suspend fun AppViewModel.measureNodeLatency(node: SingBoxNode, forceIcmp: Boolean) {
    val host = node.server ?: return
    val ms = if (!forceIcmp && !node.isUdpOnly) {
        tunnel.tcpLatency(host, node.port ?: 443, 3_000)
    } else {
        tunnel.icmpLatency(host, 3_000)
    }
    // Null or non-positive results leave the map unchanged.
    if (ms != null && ms > 0) _state.update { it.copy(latencies = it.latencies + (node.tag to ms)) }
}
