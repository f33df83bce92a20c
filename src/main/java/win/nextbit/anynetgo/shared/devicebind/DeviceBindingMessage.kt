package win.nextbit.anynetgo.shared.devicebind

/**
 * New-connect gate copy, and the revocation reason → message mapping.
 *
 * User-visible by design: neither string names the machinery that produced it.
 */
object DeviceBindingMessage {
    /** Shown when this device is not (or no longer) a member. */
    const val EXITED = "设备已退出"

    /** Shown when the slot cap was reached. */
    const val LIMIT = "您的设备已达到上限"

    /** Server revocation reason → message. A reason starting with "limit" maps to [LIMIT];
     * anything else (including a missing reason) maps to [EXITED]. */
    fun forRevoked(reason: String?): String =
        if ((reason ?: "manual").startsWith("limit")) LIMIT else EXITED

    /**
     * The limit-reached error and a revocation whose reason starts with "limit" show the same
     * copy.
     */
    fun forLimitReached(): String = LIMIT
}
