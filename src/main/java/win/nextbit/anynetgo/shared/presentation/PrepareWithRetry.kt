/*
 * Passes the API list to prepare once and returns its outcome.
 */
package win.nextbit.anynetgo.shared.presentation

internal suspend fun prepareWithRetry(auth: AuthService, apis: List<String>): PrepareOutcome =
    auth.prepare(apis)
