package win.nextbit.anynetgo.shared.devicebind

/**
 * A device-binding HTTP failure plus the state action it demands.
 *
 * The action is a property of the **error**: callers read it from [action]
 * instead of re-deriving it from a status code. Only [Revoked] clears the
 * binding; every other case keeps it.
 */
sealed class DeviceBindingError private constructor(
    val action: StateAction,
) {
    /**
     * Revoked: the live certificate is explicitly rejected. Only this may
     * clear the enrolment.
     */
    class Revoked(val reason: String? = null) : DeviceBindingError(StateAction.CLEAR) {
        /**
         * A null reason prints as "-" so the log line always has a value.
         */
        override fun toString(): String = "Revoked(${reason ?: "-"})"
    }

    /** Permanent enrolment failure: the slot cap was hit (403 device_limit_reached). */
    object LimitReached : DeviceBindingError(StateAction.KEEP) {
        override fun toString(): String = "LimitReached"
    }

    /**
     * 401: the session must be re-proven. Local state is kept; this is
     * explicitly not [Revoked], which clears the enrolment.
     */
    class SessionExpired(val detail: String) : DeviceBindingError(StateAction.KEEP) {
        override fun toString(): String = "SessionExpired($detail)"
    }

    /**
     * There is no device key to sign with. Distinct from [Transient]: the
     * server was never asked.
     */
    class NoDeviceKey(val cause: String) : DeviceBindingError(StateAction.KEEP) {
        override fun toString(): String = "NoDeviceKey($cause)"
    }

    /**
     * Anything else: network failure, 5xx, or an undocumented status.
     * KEEP -- a transient failure must never log the user out.
     */
    class Transient(val reason: String) : DeviceBindingError(StateAction.KEEP) {
        override fun toString(): String = "Transient($reason)"
    }

    /**
     * Error codes are compared exactly and case-sensitively, with no trimming.
     */
    companion object {
        const val CODE_REVOKED = "device_revoked"
        const val CODE_LIMIT_REACHED = "device_limit_reached"

        /**
         * Maps an HTTP status and error code onto a [DeviceBindingError].
         *
         * Statuses it does not recognise become [Transient] (KEEP) rather
         * than a destructive failure mode.
         */
        fun classify(httpStatus: Int, errorCode: String?, reason: String? = null): DeviceBindingError =
            when {
                // 403 with a specific error code first.
                httpStatus == 403 && errorCode == CODE_REVOKED -> Revoked(reason)
                // A 403 with any other code, or with no code, falls through to Transient and keeps
                // the binding. Only this exact pair clears it.
                httpStatus == 403 && errorCode == CODE_LIMIT_REACHED -> LimitReached
                // Checked before falling through to Transient.
                httpStatus == 401 -> SessionExpired("http=401 code=${errorCode ?: "-"}")
                else -> Transient("http=$httpStatus code=${errorCode ?: "-"}")
            }
    }
}

/**
 * What to do with the device key file: an absent file means a new key is generated;
 * a present one is preserved and the problem surfaced.
 */
fun identityReadAction(fileAbsent: Boolean): IdentityReadAction =
    if (fileAbsent) IdentityReadAction.GENERATE_NEW else IdentityReadAction.PRESERVE_AND_SURFACE
