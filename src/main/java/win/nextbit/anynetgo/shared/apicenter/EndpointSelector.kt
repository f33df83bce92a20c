/*
 * Picks a base URL from a candidate list by sending an HTTP GET probe to each one and ranking the
 * replies. The primary is probed alone first. Only if it is not a gateway are the backups
 * reordered by preferenceOrder and probed all at once. Results are then read in that order, so
 * order rather than speed decides the winner, and the first ALIVE base is the fallback.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import win.nextbit.anynetgo.shared.gateway.GatewayEndpointUrl
import win.nextbit.anynetgo.shared.util.ApiJson
import win.nextbit.anynetgo.shared.util.Diag

/**
 * 在主站点与镜像之间选一个可用的基址：对每个候选 GET [probePath] 探测，只认返回网关包
 * (带非 null 的 `data`)的为 GATEWAY；镜像的先后顺序由 [preferenceOrder] 给出。
 */
class EndpointSelector(
    private val httpClient: HttpClient,
    private val probePath: String = "ping",
    /** 从备份的下标范围里挑出排在最前的那一台，默认随机。 */
    private val pickBackupIndex: (IntRange) -> Int = { range -> range.random() },
    /** 单次探测的时限，超时视为 DEAD。 */
    private val probeTimeoutMs: Long = 5_000L
) {
    // Probe results ranked from weakest to strongest; select checks for each of the three values
    // by name.
    internal enum class Probe { DEAD, ALIVE, GATEWAY }

    /** 随机摸 1 台备份，其余备份保持原顺序挂后面。 */
    private fun preferenceOrder(backups: List<String>): List<String> {
        // With zero or one backup there is nothing to reorder, and pickBackupIndex is never
        // called.
        if (backups.size < 2) return backups
        val mutable = backups.toMutableList()
        // Example: backups [a, b, c] with pickBackupIndex returning 2 give [c, a, b].
        val picked = mutable.removeAt(pickBackupIndex(mutable.indices))
        return listOf(picked) + mutable
    }

    /**
     * 先探主站点：是 GATEWAY 就直接用；否则并发探测备份，按 [preferenceOrder] 的顺序取第一个 GATEWAY；
     * 都没有时回落到第一个 ALIVE(主站点优先)，全都不通则抛 [AllUnreachable]。
     *
     * [candidates] 的第一个被当作主站点，其余视为镜像。
     */
    suspend fun select(candidates: List<String>): String {
        // An empty list fails the same way as a list whose bases are all down.
        if (candidates.isEmpty()) throw AllUnreachable()
        val primary = candidates.first()
        val primaryProbe = probe(primary)
        // GATEWAY 是最强信号，直接用主源。
        if (primaryProbe == Probe.GATEWAY) return primary
        val backups = candidates.drop(1)
        // 主源只是 ALIVE 时先记下作兜底，镜像里有 GATEWAY 仍优先。
        var firstAlive: String? = if (primaryProbe == Probe.ALIVE) primary else null
        if (backups.isNotEmpty()) {
            val order = preferenceOrder(backups)
            // coroutineScope returns only after every async child finishes, which is why the
            // remaining probes are cancelled in finally.
            val pick = coroutineScope {
                val probes = order.map { base -> async { probe(base) } }
                try {
                    // Awaiting in list order means a slow earlier backup is waited for, up to the
                    // probe timeout, even if a later one has already answered GATEWAY.
                    probes.withIndex().firstNotNullOfOrNull { (i, deferred) ->
                        when (deferred.await()) {
                            Probe.GATEWAY -> order[i] // 按顺序第一个像网关的即选中
                            // Only the first ALIVE base is kept, so a primary that answered ALIVE
                            // stays ahead of every backup.
                            Probe.ALIVE -> { if (firstAlive == null) firstAlive = order[i]; null }
                            Probe.DEAD -> null
                        }
                    }
                } finally {
                    probes.forEach { it.cancel() } // 选定后不再探别的,取消在途请求
                }
            }
            if (pick != null) return pick
        }
        firstAlive?.let {
            if (Diag.enabled) println("[AnyNetGo] EndpointSelector:没有候选的 /ping 像网关({data:…}),回落到只看 2xx:$it")
            return it
        }
        throw AllUnreachable()
    }

    /**
     * 探一个基址(对 [probePath] 发 GET):
     * - GATEWAY — 2xx 且 body 像网关包(有非 null 的 `data`)
     * - ALIVE — 2xx 但不是网关包
     * - DEAD — 非 2xx / 超时 / 异常
     */
    internal suspend fun probe(base: String): Probe {
        // On timeout the block is cancelled and withTimeoutOrNull yields null, which is mapped to
        // DEAD below.
        val probe = withTimeoutOrNull(probeTimeoutMs) {
            try {
                val resp = httpClient.get(GatewayEndpointUrl.endpoint(base, probePath))
                if (resp.status.value !in 200..299) {
                    Probe.DEAD
                } else if (looksLikeGateway(resp.bodyAsText())) Probe.GATEWAY else Probe.ALIVE
            } catch (e: CancellationException) {
                // This also covers the timeout's own cancellation, which must reach
                // withTimeoutOrNull for it to return null.
                throw e // 本轮结束时取消尚在进行的 /ping,不能当作源不通
            } catch (e: Throwable) {
                Probe.DEAD
            }
        }
        return probe ?: Probe.DEAD
    }

    /** body 是带非 null `data` 的 JSON 对象即视为网关包；解析失败视为非网关。 */
    private fun looksLikeGateway(body: String): Boolean = runCatching {
        val root = ApiJson.lenient.parseToJsonElement(body)
        // A top-level array or primitive, such as [1], is not a gateway envelope.
        val obj = root as? JsonObject ?: return@runCatching false
        val data = obj["data"]
        // {"data":{}} counts as a gateway, while {"data":null} and {} do not.
        data != null && data !is JsonNull
    }.getOrDefault(false)

    /** 主源与镜像都不通。 */
    class AllUnreachable : Exception("all endpoints unreachable")
}
