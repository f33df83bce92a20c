/*
 * Keeps cache entries as one serialized map: save and clear each decode the whole blob, change one
 * key and rewrite it all.
 */
package win.nextbit.anynetgo.shared.apicenter

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * One JSON blob holding the last-good [CachedAccess] for every domain, keyed by domain.
 */
class ApiStore(
    private val storage: ApiCacheStorage,
    private val json: Json = ApiJson.lenient,
) {
    fun save(cached: CachedAccess) {
        val current = loadAll().toMutableMap()
        // A stored entry for the same domain is replaced.
        current[cached.domain] = cached
        storage.write(json.encodeToString(MapSerializer(String.serializer(), CachedAccess.serializer()), current))
    }

    fun load(domain: String): CachedAccess? = loadAll()[domain]

    fun clear(domain: String) {
        val current = loadAll().toMutableMap()
        // An absent domain still causes a rewrite.
        current.remove(domain)
        storage.write(json.encodeToString(MapSerializer(String.serializer(), CachedAccess.serializer()), current))
    }

    fun clearAll() {
        // Deletes the blob rather than writing an empty map; the next read then returns null and
        // loadAll yields empty.
        storage.delete()
    }

    // A missing or unreadable blob is treated as an empty cache.
    private fun loadAll(): Map<String, CachedAccess> {
        val raw = storage.read() ?: return emptyMap()
        // If decoding fails, the next save writes a map holding only its own domain.
        return runCatching { json.decodeFromString(MapSerializer(String.serializer(), CachedAccess.serializer()), raw) }
            .getOrDefault(emptyMap())
    }
}
