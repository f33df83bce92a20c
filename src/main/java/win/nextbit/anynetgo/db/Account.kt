/*
 * Holds one account table row, as returned by currentAccount.
 */
package win.nextbit.anynetgo.db

data class Account(
  val id: Long,
  val platformCode: String,
  val username: String,
  val lastLoginAt: Long,
)
