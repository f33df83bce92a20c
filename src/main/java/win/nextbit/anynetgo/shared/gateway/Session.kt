/*
 * Immutable value pairing a token with a subToken; equality compares both fields.
 */
package win.nextbit.anynetgo.shared.gateway

data class Session(val token: String, val subToken: String)
