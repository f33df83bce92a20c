package win.nextbit.anynetgo.shared.net

/**
 * Seam for probing a site's reachability, so callers can be unit-tested without sockets.
 */
interface SiteProber {
    /** Outcome for [host] as the user's network would see it. */
    suspend fun probe(host: String): SiteReachability.Outcome

    /** Whether [probe] routed via the node. Defaults to the connected flag. */
    fun viaNode(connected: Boolean): Boolean = connected
}
