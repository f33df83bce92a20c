package win.nextbit.anynetgo.shared.presentation

/**
 * [AuthService.resolveAccess]'s result: `Allowed` carries the board APIs to continue the code
 * gate; `Blocked`/`Unreachable` carry a display reason.
 */
sealed interface AccessOutcome {
    data class Allowed(val apis: List<String>) : AccessOutcome
    data class Blocked(val reason: String) : AccessOutcome
    data class Unreachable(val reason: String) : AccessOutcome

    /**
     * null only for Allowed. Blocked and Unreachable both yield their reason, so use isTransient
     * to tell them apart.
     */
    val deniedReason: String? get() = when (this) {
        is Allowed -> null
        is Blocked -> reason
        is Unreachable -> reason
    }

    /** Whether the failure was transient, i.e. the outcome is [Unreachable]. */
    val isTransient: Boolean get() = this is Unreachable
}
