package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.store.KeyValueStore
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * Resolves a live API-Center base URL for a client.
 *
 * The discovery pipeline (first reachable wins):
 *   1. the cached base from a previous session, rechecked with one cheap probe;
 *   2. origins fetched in parallel from [ApiConstants.API_CENTER_OSS_INDEX_URLS], followed by
 *      the [ApiConstants.API_CENTER_STATIC_BASES] seeds;
 *   3. otherwise give up (`null`).
 *
 * A base found reachable during discovery is cached for the next session.
 */
class ApiCenterResolver(
    private val httpClient: HttpClient,
    private val cache: KeyValueStore,
    private val ossIndexUrls: List<String> = ApiConstants.API_CENTER_OSS_INDEX_URLS,
    private val staticBases: List<String> = ApiConstants.API_CENTER_STATIC_BASES,
    private val json: Json = ApiJson.lenient,
    private val probeTimeoutMs: Long = 5000L,
) {
    /**
     * Changing this key orphans any base persisted under the old one.
     */
    private val cacheKey = "anynetgo.apicenter.base"

    /** The single best base, or null if nothing discoverable is reachable. */
    suspend fun resolve(): String? {
        val cached = cachedBase()
        // The cached base gets exactly one probe. If it fails, discovery below excludes it, so it
        // is never probed twice in one call.
        if (cached != null && isReachable(cached)) return cached
        // Candidates are probed one at a time in preference order. The first 2xx response wins, so
        // the worst case is one timeout per candidate.
        for (base in discoverCandidates(excluding = cached)) {
            if (isReachable(base)) {
                cache(base)
                return base
            }
        }
        // A stale cached base is left in place here; only invalidate removes it.
        return null
    }

    /** The last known-good base, possibly null, without any network calls. */
    fun cachedBase(): String? = cache.getString(cacheKey)

    /**
     * Candidate bases in preference order: OSS-reported origins first, then the
     * built-in static seeds, de-duplicated and never health-probed.
     * [excluding] is a base the caller has already tried, so it is not re-offered.
     */
    suspend fun discoverCandidates(excluding: String? = null): List<String> =
        (fetchOssBases() + staticBases).distinct().filterNot { it == excluding }

    /** Persists [base] as the known-good origin. */
    fun remember(base: String) = cache(base)

    /** Forgets the cached base so the next [resolve] does full discovery. */
    fun invalidate() {
        cache.remove(cacheKey)
    }

    /** Fetches [ossIndexUrls] concurrently; fetches that fail or are empty contribute nothing. */
    private suspend fun fetchOssBases(): List<String> = coroutineScope {
        // awaitAll returns results in the order of ossIndexUrls, so preference follows the list
        // order even though fetches run concurrently. distinct keeps the first occurrence.
        ossIndexUrls
            .map { url -> async { fetchList(url) } }
            .awaitAll()
            .flatten()
            .distinct()
    }

    /** One OSS origin list; a failed or non-2xx fetch contributes nothing, never throws. */
    internal suspend fun fetchList(url: String): List<String> = try {
        withTimeout(probeTimeoutMs) {
            val response = httpClient.get(url)
            if (response.status.value !in 200..299) emptyList() else {
                ApiCenterIndex.parse(response.bodyAsText(), json)
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** A single cheap liveness probe (`GET <base>/health`). */
    private suspend fun isReachable(base: String): Boolean = try {
        withTimeout(probeTimeoutMs) {
            val response = httpClient.get("${base.trimEnd('/')}/health")
            response.status.value in 200..299
        }
    } catch (_: Throwable) {
        false
    }

    private fun cache(url: String) {
        cache.putString(cacheKey, url)
    }
}
