/*
 * Backs KeyValueStore with a plain map and does not override putStringDurable, so durable writes
 * use the interface default.
 */
package win.nextbit.anynetgo.shared.store

/** 纯内存 KeyValueStore，进程退出即失。 */
class InMemoryKeyValueStore : KeyValueStore {
    private val map = mutableMapOf<String, String>()
    override fun getString(key: String): String? = map[key]
    override fun putString(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
}
