/*
 * Probe state for one site: Testing while the probe runs, then Done holding the reachability
 * outcome.
 */
package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.net.SiteReachability

sealed interface SiteProbeState {
    data object Testing : SiteProbeState
    data class Done(val outcome: SiteReachability.Outcome) : SiteProbeState
}
