@file:JvmName("AnyNetGoDbImplKt")

package win.nextbit.anynetgo.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import win.nextbit.anynetgo.db.AnyNetGoDb
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema and constructor through AnyNetGoDb::class without seeing the
 * internal AnyNetGoDbImpl.
 */
public val KClass<AnyNetGoDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AnyNetGoDbImpl.Schema

public fun KClass<AnyNetGoDb>.newInstance(driver: SqlDriver): AnyNetGoDb =
    AnyNetGoDbImpl(driver)
