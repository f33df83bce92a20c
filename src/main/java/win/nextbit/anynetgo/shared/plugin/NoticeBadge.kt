package win.nextbit.anynetgo.shared.plugin

/**
 * Recent-only notice pulse. Show only when a latest notice exists, is recent (within
 * [WINDOW_SECONDS], allowing up to 300 seconds of clock skew into the future), and has not been
 * seen since it was published.
 */
object NoticeBadge {
    /**
     * 30 days is 30 × 86,400 = 2,592,000 seconds.
     */
    const val WINDOW_SECONDS = 30L * 24L * 60L * 60L

    fun shouldPulse(
        latestAtEpochSeconds: Long?,
        lastSeenEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): Boolean {
        val latest = latestAtEpochSeconds ?: return false
        val age = nowEpochSeconds - latest
        // For example, now=1000 and latest=1200 give an age of -200, which is still inside the
        // 300-second skew allowance.
        if (age < -300 || age > WINDOW_SECONDS) return false
        val seen = lastSeenEpochSeconds
        // A last-seen time equal to the publish time counts as seen. No record means unseen.
        return seen == null || seen < latest
    }
}
