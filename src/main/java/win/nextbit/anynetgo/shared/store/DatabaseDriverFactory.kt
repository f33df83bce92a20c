/*
 * Opens a JDBC SQLite driver on a file path and builds the schema only when that file did not
 * exist before.
 */
package win.nextbit.anynetgo.shared.store

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import java.io.File

import win.nextbit.anynetgo.db.AnyNetGoDb

/**
 * 给出 SQLDelight SqlDriver。[databasePath] 为 SQLite 文件路径；文件不存在时首次连接自动建表。
 */
class DatabaseDriverFactory(private val databasePath: String) {
    fun createDriver(): SqlDriver {
        // The check runs before the driver is made, so an existing file never gets Schema.create.
        val isNew = !File(databasePath).exists()
        val driver = JdbcSqliteDriver("jdbc:sqlite:$databasePath")
        if (isNew) {
            AnyNetGoDb.Schema.create(driver)
        }
        return driver
    }
}
