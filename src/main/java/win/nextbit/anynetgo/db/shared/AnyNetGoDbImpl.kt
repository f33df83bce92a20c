/*
 * Gives the AnyNetGoDb database its implementation over one SqlDriver, which is shared by the
 * transaction support and a single AnyNetGoQueries instance. The nested Schema creates the account
 * and profile tables and reports version 1. The KClass extensions expose that schema and construct
 * the implementation, so Schema.create has to run on an empty database before queries use these
 * tables.
 */
package win.nextbit.anynetgo.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import win.nextbit.anynetgo.db.AnyNetGoDb
import win.nextbit.anynetgo.db.AnyNetGoQueries

internal class AnyNetGoDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AnyNetGoDb {
  override val anyNetGoQueries: AnyNetGoQueries = AnyNetGoQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement passes a null identifier and zero parameters, so nothing is cached or
      // bound; AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
      driver.execute(null, """
          |CREATE TABLE account (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    platformCode TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    lastLoginAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE profile (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    configJSON TEXT NOT NULL,
          |    schemaVersion INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs no statements and ignores the callbacks, so existing tables stay as they are for any
    // version pair.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit

    // create builds exactly this version-1 layout; schema changes need a higher number here.
    override val version: Long
      get() = 1
  }
}

public val KClass<AnyNetGoDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AnyNetGoDbImpl.Schema

public fun KClass<AnyNetGoDb>.newInstance(driver: SqlDriver): AnyNetGoDb =
    AnyNetGoDbImpl(driver)
