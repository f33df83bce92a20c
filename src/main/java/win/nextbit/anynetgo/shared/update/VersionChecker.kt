package win.nextbit.anynetgo.shared.update

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * Pure update brain: given the platform keys + local build + the manifest endpoint list,
 * classify into [UpdateState]. No UI, no installing — callers consume the [UpdateState] it produces.
 */
class VersionChecker(
    private val http: HttpClient,
    private val json: Json = ApiJson.lenient,
) {
    suspend fun check(
        platforms: List<String>,
        localBuild: Int,
        manifestUrls: List<String>,
        lang: String = "zh-Hans",
    ): UpdateState {
        // Unknown when no endpoint answered or none lists a platform.
        val pick = latest(platforms, manifestUrls) ?: return UpdateState.Unknown
        val rel = pick.rel
        return when {
            // Store releases only ever yield StoreUpdate or UpToDate, never Available.
            rel.type == "store" ->
                if (rel.build > localBuild) UpdateState.StoreUpdate(rel.url)
                else UpdateState.UpToDate
            // Mandatory if the release says so or the local build is below minBuild. For example,
            // local 90 with minBuild 100 is mandatory even when the flag is false. Notes fall back
            // from lang to en to zh-Hans to empty.
            rel.build > localBuild -> UpdateState.Available(
                version = rel.version,
                build = rel.build,
                url = rel.url,
                notes = rel.notes[lang] ?: rel.notes["en"] ?: rel.notes["zh-Hans"] ?: "",
                mandatory = rel.mandatory || localBuild < rel.minBuild,
                size = rel.size,
                sha256 = rel.sha256,
                mirrors = pick.mirrors,
            )
            else -> UpdateState.UpToDate
        }
    }

    /** The highest-build release for the first matching of [platforms] across all endpoints that answered. */
    private suspend fun latest(platforms: List<String>, urls: List<String>): Pick? = coroutineScope {
        // Endpoints are fetched in parallel and failures are dropped. The order of platforms sets
        // priority within each manifest. On equal builds, the earlier URL wins.
        urls.map { u -> async { fetchManifest(u) } }.awaitAll().filterNotNull()
            .mapNotNull { m -> platforms.firstNotNullOfOrNull { p -> m.platforms[p] }?.let { Pick(it, m.mirrors) } }
            .maxByOrNull { it.rel.build }
    }

    /** Best-effort: null on timeout or any failure. Requested with no-cache. */
    private suspend fun fetchManifest(u: String): VersionManifest? = withTimeoutOrNull(10_000) {
        runCatching {
            val text = http.prepareGet(u) { header(HttpHeaders.CacheControl, "no-cache") }
                .execute().bodyAsText()
            json.decodeFromString(VersionManifest.serializer(), text)
        }.getOrNull()
    }

    /**
     * Mirrors stay paired with the manifest that supplied the release.
     */
    private data class Pick(val rel: PlatformRelease, val mirrors: List<String>)
}
