/*
 * Prepare result, either Ready or Failed; isTransient is true only for a Failed marked transient,
 * so Ready always gives false.
 */
package win.nextbit.anynetgo.shared.presentation

sealed interface PrepareOutcome {
    val isTransient: Boolean get() = this is Failed && transient

    data class Ready(val base: String, val branding: TenantBranding) : PrepareOutcome
    data class Failed(val message: String, val transient: Boolean = false) : PrepareOutcome
}
