/*
 * Reads and writes the account and profile tables, keeping at most one row in each. Readers return
 * Query objects tied to a table name. Each writer runs its statements in one transaction and then
 * notifies that table's listeners, so live Queries run again. Writers replace a row rather than
 * update it: the old row is deleted before the new one is inserted.
 */
package win.nextbit.anynetgo.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class AnyNetGoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets the columns in SELECT order, and the !! calls expect all four to be non-null.
   */
  public fun <T : Any> currentAccount(mapper: (
    id: Long,
    platformCode: String,
    username: String,
    lastLoginAt: Long,
  ) -> T): Query<T> = Query(230429448, arrayOf("account"), driver, "AnyNetGo.sq",
      "currentAccount",
      "SELECT account.id, account.platformCode, account.username, account.lastLoginAt FROM account LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun currentAccount(): Query<Account> = currentAccount { id, platformCode, username,
      lastLoginAt ->
    Account(
      id,
      platformCode,
      username,
      lastLoginAt
    )
  }

  public fun <T : Any> activeProfile(mapper: (
    id: Long,
    name: String,
    configJSON: String,
    schemaVersion: Long,
    updatedAt: Long,
  ) -> T): Query<T> = Query(824595631, arrayOf("profile"), driver, "AnyNetGo.sq", "activeProfile",
      "SELECT profile.id, profile.name, profile.configJSON, profile.schemaVersion, profile.updatedAt FROM profile LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun activeProfile(): Query<Profile> = activeProfile { id, name, configJSON, schemaVersion,
      updatedAt ->
    Profile(
      id,
      name,
      configJSON,
      schemaVersion,
      updatedAt
    )
  }

  /**
   * count(*) always yields exactly one row, so an empty table gives 0 rather than no result.
   */
  public fun profileCount(): Query<Long> = Query(-2052610438, arrayOf("profile"), driver,
      "AnyNetGo.sq", "profileCount", "SELECT count(*) FROM profile") { cursor ->
    cursor.getLong(0)!!
  }

  public fun saveAccount(
    platformCode: String,
    username: String,
    lastLoginAt: Long,
  ): QueryResult<Long> = transactionWithResult {
    // Deleting first keeps a single account row. Because both statements share one transaction, a
    // failing insert leaves the earlier account in place.
    driver.execute(-1509949811, """DELETE FROM account""", 0)
    driver.execute(-1509949810,
        """INSERT INTO account(platformCode, username, lastLoginAt) VALUES (?, ?, ?)""", 3) {
          bindString(0, platformCode)
          bindString(1, username)
          bindLong(2, lastLoginAt)
        }
  }
.also {
    // Runs after transactionWithResult returns, so listeners re-query only after both statements
    // have run.
    notifyQueries(1071053276) { emit ->
      emit("account")
    }
  }

  public fun saveActiveProfile(
    name: String,
    configJSON: String,
    schemaVersion: Long,
    updatedAt: Long,
  ): QueryResult<Long> = transactionWithResult {
    driver.execute(-1208400029, """DELETE FROM profile""", 0)
    driver.execute(-1208400028,
        """INSERT INTO profile(name, configJSON, schemaVersion, updatedAt) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, name)
          bindString(1, configJSON)
          bindLong(2, schemaVersion)
          bindLong(3, updatedAt)
        }
  }
.also {
    notifyQueries(1545109554) { emit ->
      emit("profile")
    }
  }

  /**
   * Empties both tables together. The returned result is the account delete's, because that is the
   * block's last expression.
   */
  public fun reset(): QueryResult<Long> = transactionWithResult {
    driver.execute(513390380, """DELETE FROM profile""", 0)
    driver.execute(513390381, """DELETE FROM account""", 0)
  }
.also {
    notifyQueries(-361476549) { emit ->
      emit("account")
      emit("profile")
    }
  }
}
