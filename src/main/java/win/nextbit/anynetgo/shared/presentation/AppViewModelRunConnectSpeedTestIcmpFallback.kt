package win.nextbit.anynetgo.shared.presentation

/**
 * Forwards entirely to fillUdpOnlyViaIcmp and adds no work of its own.
 */
internal suspend fun AppViewModel.runConnectSpeedTestIcmpFallback() {
        fillUdpOnlyViaIcmp()
    }
