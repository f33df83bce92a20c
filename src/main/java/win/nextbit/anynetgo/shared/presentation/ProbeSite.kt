package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update
import win.nextbit.anynetgo.shared.net.SiteProber

/** Probes one host, then records the result if the probe is still the current one. */
internal suspend fun AppViewModel.probeSite(prober: SiteProber, host: String, epoch: Int) {
        val outcome = prober.probe(host)
        _state.update {
            // A newer epoch or a host no longer Testing marks this result stale, so state is kept.
            if (epoch != siteProbeEpoch || it.siteProbes[host] !is SiteProbeState.Testing) return@update it
            it.copy(siteProbes = it.siteProbes + (host to SiteProbeState.Done(outcome)))
        }
    }
