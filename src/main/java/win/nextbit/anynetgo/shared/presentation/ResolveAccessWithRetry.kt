/*
 * Resolves access for a code with one direct call to auth.resolveAccess.
 */
package win.nextbit.anynetgo.shared.presentation

internal suspend fun resolveAccessWithRetry(
    auth: AuthService,
    code: String,
): AccessOutcome = auth.resolveAccess(code)
