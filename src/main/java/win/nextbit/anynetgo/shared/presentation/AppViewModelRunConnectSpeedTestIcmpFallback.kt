package win.nextbit.anynetgo.shared.presentation

/**
 * Fills in the UDP-only nodes in state through fillUdpOnlyViaIcmp.
 */
internal suspend fun AppViewModel.runConnectSpeedTestIcmpFallback() {
        _state.value.nodes.filter { it.isUdpOnly }.forEach { fillUdpOnlyViaIcmp(it) }
    }
