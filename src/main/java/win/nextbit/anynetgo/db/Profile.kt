/*
 * Holds one profile table row, as returned by activeProfile.
 */
package win.nextbit.anynetgo.db

data class Profile(
  val id: Long,
  val name: String,
  val configJSON: String,
  val schemaVersion: Long,
  val updatedAt: Long,
)
