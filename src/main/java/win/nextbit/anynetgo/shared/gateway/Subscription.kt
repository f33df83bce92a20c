/*
 * Holds subscription details, traffic counters and optional epoch-second expiry.
 */
package win.nextbit.anynetgo.shared.gateway

/** Parsed subscription info. */
data class Subscription(
    val email: String? = null,
    val planName: String? = null,
    val used: Long = 0L,
    val total: Long = 0L,
    val expiredAtEpochSeconds: Long? = null,
    val resetAtEpochSeconds: Long? = null,
) {
    /**
     * A null expiry never counts as expired, and an expiry equal to now does.
     */
    fun isExpired(nowEpochSeconds: Long): Boolean = expiredAtEpochSeconds?.let { it <= nowEpochSeconds } ?: false
}
