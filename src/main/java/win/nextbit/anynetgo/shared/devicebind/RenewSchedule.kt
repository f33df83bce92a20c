package win.nextbit.anynetgo.shared.devicebind

/**
 * 常态续期的平台无关决策逻辑：启动时一次、此后约在当前 TTL 的一半时续期。
 */
object RenewSchedule {
    /** 无可用 TTL 时的保守回退值：一小时。 */
    const val CONSERVATIVE_TTL_MS: Long = 3_600_000L

    /** TTL 过去这一比例后即该续期。 */
    private const val RENEW_FRACTION = 0.5

    /** 在当前 TTL 上施加的最大正向抖动（一小时 TTL 上约 6 分钟）。 */
    private const val MAX_JITTER_FRACTION = 0.10

    /**
     * 校验服务端给出的 TTL（毫秒）。缺失、非正或超过 [absurdAboveMs]（默认七天）的值
     * 退回 [CONSERVATIVE_TTL_MS]。
     */
    fun safeTtlMs(serverTtlMs: Long?, absurdAboveMs: Long = 7L * 24 * 60 * 60 * 1000): Long =
        if (serverTtlMs != null && serverTtlMs > 0 && serverTtlMs <= absurdAboveMs) serverTtlMs
        else CONSERVATIVE_TTL_MS

    /**
     * 是否该续期：自上次成功续期以来，已过去 TTL 的 (RENEW_FRACTION + 抖动) 倍。
     * [jitterFraction] 被限制在 \[0, 1\] 内再乘以 [MAX_JITTER_FRACTION]，因此从不早于半个 TTL。
     */
    fun isRenewDue(elapsedSinceLastRenewMs: Long, ttlMs: Long, jitterFraction: Double = 0.0): Boolean {
        val j = jitterFraction.coerceIn(0.0, 1.0) * MAX_JITTER_FRACTION
        // With a one-hour TTL, jitter 1.0 gives 3_600_000 × 0.6 = 2_160_000 ms (36 min), and
        // jitter 0 gives 30 min.
        val threshold = (ttlMs * (RENEW_FRACTION + j)).toLong()
        return elapsedSinceLastRenewMs >= threshold
    }

    /**
     * 启动时总是续期，否则按 [isRenewDue] 判断。
     */
    fun shouldRenew(
        isStartup: Boolean,
        elapsedSinceLastRenewMs: Long,
        ttlMs: Long,
        jitterFraction: Double = 0.0,
    ): Boolean = isStartup || isRenewDue(elapsedSinceLastRenewMs, ttlMs, jitterFraction)

    /**
     * 第 [attempt] 次连续续期失败后的重试延迟：[baseMs] × 2^attempt（指数至多 20），
     * 限制在 [baseMs, maxMs] 内；attempt <= 0 时为 [baseMs]。
     */
    fun backoffDelayMs(attempt: Int, baseMs: Long = 30_000, maxMs: Long = 30 * 60_000): Long {
        if (attempt <= 0) return baseMs
        // Capping the exponent keeps the shift far from Long overflow; 30 s × 2^20 is clamped to
        // maxMs anyway.
        val factor = 1L shl attempt.coerceAtMost(20)
        // With the defaults, attempt 1 gives 60 s and attempt 5 gives 960 s. Attempt 6 gives 1920
        // s, which is clamped to 1800 s.
        return (baseMs.toDouble() * factor).toLong().coerceIn(baseMs, maxMs)
    }
}
