package win.nextbit.anynetgo.shared.apicenter

import kotlinx.serialization.Serializable

/**
 * A snapshot of the last-good payload JSON for a domain, together with when it was fetched.
 */
@Serializable
data class CachedAccess(
    val domain: String,
    val validUntil: Int? = null,
    val fetchedAtEpochSeconds: Long,
    val payloadJson: String,
)
