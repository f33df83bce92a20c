/*
 * Delegates the account subscription refresh to reloadSubscription and returns its Boolean result
 * unchanged.
 */
package win.nextbit.anynetgo.shared.presentation

internal suspend fun AppViewModel.refreshAccountSub(): Boolean = reloadSubscription()
