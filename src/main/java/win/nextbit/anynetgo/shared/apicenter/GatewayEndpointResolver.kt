package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * 把网关候选（含以 `.json` 结尾的 OSS 索引地址）展开成真正可用的网关地址列表。
 *
 * 这里的做法是：
 * - 对每个候选先去首尾空白和末尾的 `/`，丢掉空串；
 * - 看**路径**（去掉 `?query`、`#fragment`）是否以 `.json` 结尾（不区分大小写）；
 * - 是 → 把它当成「API 索引地址」去 GET 一次，用 [ApiCenterIndex] 解析出网关地址，纳入列表；
 * - 否 → 当成普通网关地址原样保留；
 * - 拉取索引失败、超时或返回非 2xx 时，什么都不贡献，由调用方决定是否 fallback。
 */
class GatewayEndpointResolver(
    private val httpClient: HttpClient,
    private val json: Json = ApiJson.lenient,
    /** 单个 OSS 索引地址的拉取超时，单位毫秒；超时/失败即视为“这个索引不贡献候选”。 */
    private val indexTimeoutMs: Long = 5000L,
) {
    /**
     * 展开后的网关候选列表。保持传入候选的相对顺序，并把每个 OSS 索引解析出来的网关地址就地展开
     * 成一段连续区间；结果已去重、去首尾空白、去空串。
     *
     * 传入空列表 → 返回空列表（调用方可据此 fallback 到自己的默认值）。
     */
    suspend fun expand(candidates: List<String>): List<String> = coroutineScope {
        // distinct keeps the first occurrence, so a duplicate address stays where it first
        // appeared in the candidate order.
        candidates
            .map { raw -> raw.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }
            .map { candidate ->
                async {
                    // Each candidate runs in its own async, so index fetches happen in parallel;
                    // awaitAll still returns results in input order.
                    if (candidate.looksLikeOssIndex()) fetchIndex(candidate) else listOf(candidate)
                }
            }
            .awaitAll()
            .flatten()
            .distinct()
    }

    /**
     * GET 一次索引 URL，解析返回的 JSON；任何失败（网络、非 2xx、解析失败、超时）都返回空列表。
     * 取消异常照常向上抛出。
     */
    internal suspend fun fetchIndex(url: String): List<String> {
        val origins = withTimeoutOrNull(indexTimeoutMs) {
            try {
                val response = httpClient.get(url)
                // A non-2xx status yields an empty list without reading the body.
                if (response.status.value !in 200..299) return@withTimeoutOrNull emptyList<String>()
                ApiCenterIndex.parse(response.bodyAsText(), json)
            } catch (cancellation: CancellationException) {
                // Rethrown so parent cancellation propagates and the timeout reaches
                // withTimeoutOrNull instead of being swallowed by the Throwable catch.
                throw cancellation
            } catch (_: Throwable) {
                emptyList<String>()
            }
        }
        // null here means the timeout elapsed.
        return origins ?: emptyList()
    }

    /**
     * 只看路径部分（去掉 `?query`、`#fragment`），判断是否以 `.json` 结尾（不区分大小写）。
     * 例如 `https://host/foo.json?v=2` → OSS。
     */
    internal fun String.looksLikeOssIndex(): Boolean {
        val path = substringBefore('?').substringBefore('#')
        return path.endsWith(".json", ignoreCase = true)
    }
}
