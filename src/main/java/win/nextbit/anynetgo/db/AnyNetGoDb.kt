/*
 * Database entry point that exposes the generated account and profile queries, with the schema and
 * a driver-based factory on the companion.
 */
package win.nextbit.anynetgo.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import win.nextbit.anynetgo.db.shared.newInstance
import win.nextbit.anynetgo.db.shared.schema

public interface AnyNetGoDb : Transacter {
  public val anyNetGoQueries: AnyNetGoQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AnyNetGoDb::class.schema

    /**
     * Lets callers write AnyNetGoDb(driver), while the instance itself comes from newInstance in
     * the shared package.
     */
    public operator fun invoke(driver: SqlDriver): AnyNetGoDb = AnyNetGoDb::class.newInstance(driver)
  }
}
