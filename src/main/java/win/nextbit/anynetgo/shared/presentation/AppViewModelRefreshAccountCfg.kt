/*
 * Delegates the account config refresh to refreshAppConfig and returns its Boolean result
 * unchanged.
 */
package win.nextbit.anynetgo.shared.presentation

internal suspend fun AppViewModel.refreshAccountCfg(): Boolean = refreshAppConfig()
