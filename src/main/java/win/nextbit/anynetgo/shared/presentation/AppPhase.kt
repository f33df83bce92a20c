/*
 * Lists the screens the app can route to; AppViewModel keeps one in its state's phase, and only
 * Locked and Offline carry a reason.
 */
package win.nextbit.anynetgo.shared.presentation

/** Scene routing for the app. */
sealed interface AppPhase {
    data object Resuming : AppPhase
    data object EnterCode : AppPhase
    data object Login : AppPhase
    data object Register : AppPhase
    data object Forgot : AppPhase
    data object Dashboard : AppPhase
    data class Locked(val reason: String) : AppPhase
    /**
     * goOffline sets this phase and also turns on offlineMode.
     */
    data class Offline(val reason: String) : AppPhase
}
