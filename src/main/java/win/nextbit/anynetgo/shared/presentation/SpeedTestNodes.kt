/*
 * Probes all nodes concurrently and returns once every probe finishes; a failing probe cancels the
 * rest through coroutineScope.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import win.nextbit.anynetgo.shared.config.SingBoxNode

internal suspend fun AppViewModel.measureAllNodes(nodes: List<SingBoxNode>, forceIcmp: Boolean) = coroutineScope {
    nodes.map { node -> async { measureNodeLatency(node, forceIcmp) } }.forEach { it.await() }
}
