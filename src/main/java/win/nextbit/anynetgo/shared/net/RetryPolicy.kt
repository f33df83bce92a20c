package win.nextbit.anynetgo.shared.net

import win.nextbit.anynetgo.shared.apicenter.ApiCenterException
import win.nextbit.anynetgo.shared.apicenter.EndpointSelector
import win.nextbit.anynetgo.shared.gateway.GatewayException

/**
 * Single source of truth for "is this failure transient (worth retrying)?".
 *
 * Transient:
 * - a network failure (the [GatewayException.Network] / [ApiCenterException.Network] /
 *   [EndpointSelector.AllUnreachable] family), or
 * - a server-side HTTP error 5xx / 408.
 *
 * Permanent = never retried: every other HTTP status and any non-HTTP, non-network failure
 * (including null).
 */
object RetryPolicy {
    /**
     * Null, which is what a successful Result yields, falls through to else and is never retried.
     */
    fun isTransient(e: Throwable?): Boolean = when (e) {
        is GatewayException.Network, is ApiCenterException.Network -> true
        is EndpointSelector.AllUnreachable -> true
        is GatewayException.Http -> isServerSideTransient(e.status)
        is ApiCenterException.Http -> isServerSideTransient(e.status)
        else -> false
    }

    /**
     * A 408 retries alongside any 5xx, while 404 or 429 fail at once.
     */
    private fun isServerSideTransient(status: Int): Boolean =
        status == 408 || status in 500..599
}
