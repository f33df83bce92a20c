/*
 * Logs in at base with the UI state's platform code and credentials.
 */
package win.nextbit.anynetgo.shared.presentation

internal suspend fun loginResult(auth: AuthService, base: String, s: UiState): Result<Unit> =
    auth.login(base, s.platformCode, s.username, s.password)
