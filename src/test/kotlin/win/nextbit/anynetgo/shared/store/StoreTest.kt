/*
 * Checks persistence in two places. The database file keeps the current account and the active
 * profile across a driver close and reopen. AppConfigStore returns a freshly fetched config when
 * it is valid and otherwise the last good one saved under the normalized code.
 */
package win.nextbit.anynetgo.shared.store

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import win.nextbit.anynetgo.db.Account
import win.nextbit.anynetgo.db.AnyNetGoDb
import win.nextbit.anynetgo.db.Profile
import win.nextbit.anynetgo.shared.model.AppConfig

class StoreTest {
    @Test
    fun databaseKeepsOneAccountAndProfileAcrossReopen() {
        // A file path inside a new temp directory, so the second driver opens the same database
        // that the first one wrote.
        val path = Files.createTempDirectory("anynetgo-db").resolve("app.db").toString()
        val first = DatabaseDriverFactory(path).createDriver()
        AnyNetGoDb(first).anyNetGoQueries.run {
            assertNull(currentAccount().executeAsOneOrNull())
            // After two saves, the current account on reopen is the later one, bob with id 2.
            saveAccount("p1", "alice", 1)
            saveAccount("p2", "bob", 2)
            saveActiveProfile("main", "{}", 3, 4)
        }
        // Closing the first driver before reopening makes the second driver read only what was
        // written to the file.
        first.close()
        val q = AnyNetGoDb(DatabaseDriverFactory(path).createDriver()).anyNetGoQueries
        assertEquals(Account(2, "p2", "bob", 2), q.currentAccount().executeAsOne())
        assertEquals(Profile(1, "main", "{}", 3, 4), q.activeProfile().executeAsOne())
        // reset empties both tables: the profile count drops to 0 and there is no current account.
        q.reset()
        assertEquals(0L, q.profileCount().executeAsOne())
        assertNull(q.currentAccount().executeAsOneOrNull())
    }

    @Test
    fun appConfigStorePrefersFreshThenLastGood() {
        val kv = InMemoryKeyValueStore()
        val store = AppConfigStore(kv)
        val good = AppConfig(ua = "UA1")
        // " AB " and "ab" resolve the same: a valid object gives the config with the flag true and
        // saves it, and an array then falls back to that saved config with the flag false.
        assertEquals(AppConfigStore.Resolved(good, true), store.resolve(" AB ", Json.parseToJsonElement("""{"ua":"UA1"}""")))
        assertEquals(AppConfigStore.Resolved(good, false), store.resolve("ab", JsonArray(emptyList())))
        assertEquals(AppConfigStore.Resolved(null, false), store.resolve("cd", null))
        // A corrupt saved value under app_config_last.zz resolves to null rather than throwing.
        kv.putString("app_config_last.zz", "{bad")
        assertEquals(AppConfigStore.Resolved(null, false), store.resolve("zz", null))
    }
}
