/*
 * Ranks download mirrors by probing each with a short ranged GET and ordering them by measured
 * throughput, and keeps the last winner in a key-value store for reuse. rank starts probes one
 * after another, collects their samples through a channel, and stops when a settling window after
 * the first ok sample ends, when every started probe has reported, or at the hard deadline. probe
 * picks a single-stream read or several parallel Range requests, and both compare the server's
 * declared total with expectSize. Every probe coroutine runs under a child Job that is cancelled
 * on each exit from rank.
 */
package win.nextbit.anynetgo.shared.update

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * 下载源选择：候选每隔 300ms 起评下一个，首个有效样本到达后开 1100ms 收敛窗口；硬截止 2500ms。
 * 样本 = 探测读入的字节与耗时，按吞吐排序。
 * streams > 1 且 expectSize > streams*PROBE_CHUNK 时改用并发分段探测：streams 路请求不同 Range 并发。
 */
object SourceSelector {
    const val PROBE_STAGGER_MS = 300L
    const val PROBE_WINDOW_MS = 1100L
    const val PROBE_DEADLINE_MS = 2500L
    /**
     * In parallel mode each stream reads PROBE_CHUNK / n bytes, e.g. 131072 / 4 = 32768.
     */
    const val PROBE_CHUNK = 128 * 1024

    private const val K_WINNER = "anynetgo.update.lastWinner"
    private const val K_WINNER_AT = "anynetgo.update.lastWinnerAt"
    const val WINNER_FRESH_MS = 10 * 60 * 1000L // 10min 内视为新鲜

    /**
     * A null store makes this a no-op, so callers without persistence need no branch.
     */
    fun rememberWinner(kv: KeyValueStore?, url: String, nowMs: Long) {
        if (kv == null) return
        kv.putString(K_WINNER, url)
        kv.putString(K_WINNER_AT, nowMs.toString())
    }

    /**
     * The stored winner is returned only if both keys parse, its age is 0 to 600000 ms inclusive,
     * and it is still a current candidate. A timestamp later than nowMs gives a negative age and
     * is rejected.
     */
    fun freshWinner(kv: KeyValueStore?, candidates: List<String>, nowMs: Long): String? {
        if (kv == null) return null
        val w = kv.getString(K_WINNER)?.takeIf { it.isNotBlank() } ?: return null
        val at = kv.getString(K_WINNER_AT)?.toLongOrNull() ?: return null
        if (nowMs - at !in 0..WINNER_FRESH_MS) return null
        return w.takeIf { it in candidates }
    }

    /** expectSize（>0）启用同量校验；0=关闭。第二个返回值=本次样本。 */
    suspend fun rank(
        scope: CoroutineScope,
        http: HttpClient,
        candidates: List<String>,
        expectSize: Long,
        streams: Int = 1,
    ): Pair<List<String>, List<SourceSample>> {
        // With zero or one candidate there is nothing to compare, so no request is made.
        if (candidates.size < 2) return candidates to emptyList()
        // 子 scope（继承 scope 的 Job）：外层取消自动传播；两个出口路径显式 cancel 杀掉 in-flight 探测 socket
        val job = Job(scope.coroutineContext[Job])
        val probeScope = CoroutineScope(scope.coroutineContext + job)
        // Capacity equals the candidate count, so no probe's send waits for buffer space.
        val results = Channel<SourceSample>(candidates.size)
        val jobs = mutableListOf<Job>()
        var started = 0
        val samples = ArrayList<SourceSample>()

        // Each call starts the next unstarted candidate in list order; once all have started it
        // does nothing.
        fun launchNext() {
            if (started >= candidates.size) return
            val u = candidates[started++]
            jobs += probeScope.launch { results.send(probe(probeScope, http, u, expectSize, streams)) }
        }
        try {
            // On the 2500 ms deadline this returns null instead of throwing, so ranking still uses
            // whatever samples arrived.
            withTimeoutOrNull(PROBE_DEADLINE_MS) {
                launchNext()
                var deadline: CompletableDeferred<Unit>? = null
                while (true) {
                    // 终止：已起评的候选全部回报，且已有有效样本或候选已全部起评。
                    if (samples.size >= started && (samples.any { it.ok() } || started >= candidates.size)) break
                    // A result arriving first cancels this timer, so the next candidate starts
                    // only after 300 ms pass with no incoming result.
                    val stagger = probeScope.launch { delay(PROBE_STAGGER_MS) }
                    // 收敛窗口 deferred 在分支外建好、此处仅传引用
                    val dl = deadline
                    select<Unit> {
                        results.onReceive { s ->
                            samples += s
                            // Only the first ok sample opens the window.
                            if (s.ok() && deadline == null) {
                                deadline = CompletableDeferred<Unit>().also { d ->
                                    probeScope.launch {
                                        delay(PROBE_WINDOW_MS)
                                        d.complete(Unit)
                                    }
                                }
                            }
                            stagger.cancel()
                        }
                        stagger.onJoin { launchNext() }
                        // 收敛窗口到点 → 以目前已收全的样本收敛（仍 cancel stagger 再退出，防泄漏）
                        dl?.onAwait { stagger.cancel() }
                    }
                    // 本轮开始时已有的收敛窗口到点则退出（用局部 captured dl）
                    if (dl != null && dl.isCompleted) break
                }
            }
        } finally {
            // 出口路径统一杀掉 in-flight 探测 socket，避免慢 origin 残留抢带宽挤占下载
            job.cancel()
            results.close()
        }
        // Candidates whose probes had not reported by exit have no sample, so they rank with the
        // failed ones.
        return rankByThroughput(candidates, samples) to samples
    }

    /** 纯函数：成功源按吞吐降序排到候选前，失败源保持相对顺序殿后。 */
    fun rankByThroughput(candidates: List<String>, samples: List<SourceSample>): List<String> {
        // If a URL has several samples, associateBy keeps the last one.
        val byUrl = samples.associateBy { it.url }
        // Example: [A, B, C] with A ok at 2 MB/s, B failed and C ok at 5 MB/s gives [C, A, B]. The
        // sort is stable, so equal throughputs keep candidate order.
        val good = candidates.filter { byUrl[it]?.ok() == true }.sortedByDescending { byUrl.getValue(it).bytesPerSec }
        val bad = candidates.filterNot { byUrl[it]?.ok() == true }
        return good + bad
    }

    private suspend fun probe(
        scope: CoroutineScope,
        http: HttpClient,
        url: String,
        expectSize: Long,
        streams: Int,
    ): SourceSample {
        // A streams value below 1 is treated as 1.
        val n = streams.coerceAtLeast(1)
        // 并发分段只在 asset 足够大（>每流最小区间×流数）时启用；否则回退到单流。
        if (n > 1 && expectSize > n.toLong() * PROBE_CHUNK) return probeParallel(scope, http, url, expectSize, n)
        return probeOne(http, url, expectSize)
    }

    // 并发分段探测：n 路 Range 各拉 PROBE_CHUNK/n；任一段不匹配即整源 mismatch；单段异常记 0 字节并保留首个错误。
    private suspend fun probeParallel(
        scope: CoroutineScope,
        http: HttpClient,
        url: String,
        expectSize: Long,
        n: Int,
    ): SourceSample {
        val t0 = TimeSource.Monotonic.markNow()
        val per = PROBE_CHUNK / n
        // Ranges start at evenly spaced offsets, and one that would run past the end is shifted
        // back to end at expectSize - 1. Example: expectSize 1000000 and n 4 give starts 0,
        // 250000, 500000 and 750000, each 32768 bytes long.
        val stride = expectSize / n
        val ranges = List(n) { i ->
            val from = (i * stride).let { if (it + per <= expectSize) it else expectSize - per }
            from to from + per - 1
        }
        // All ranges run at once, so the elapsed time below is that of the slowest one, and an
        // await failure becomes a zero-byte result carrying the exception class name.
        val results = ranges.map { (from, to) -> scope.async { fetchRange(http, url, from, to, expectSize) } }
            .map { runCatching { it.await() }.getOrElse { t -> RangeResult(0, false, t::class.simpleName.toString()) } }
        val ms = t0.elapsedNow().inWholeMilliseconds
        val total = results.sumOf { it.bytes }
        val mismatch = results.any { it.mismatch }
        val error = results.firstNotNullOfOrNull { it.error }
        // Any mismatch takes precedence over the byte count, and a zero total is reported as a
        // failure with the first range error or a fallback text.
        return when {
            mismatch -> SourceSample(url, elapsedMs = ms, sizeMismatch = true)
            total <= 0L -> SourceSample(url, elapsedMs = ms, error = error ?: "无数据")
            else -> SourceSample(url, total, ms)
        }
    }

    private class RangeResult(val bytes: Long, val mismatch: Boolean, val error: String?)

    private suspend fun fetchRange(http: HttpClient, url: String, from: Long, to: Long, expectSize: Long): RangeResult =
        try {
            http.prepareGet(url) {
                header(HttpHeaders.Range, "bytes=$from-$to")
            }.execute { resp ->
                val declared = declaredTotal(resp)
                // On a mismatch no body is read and the range counts 0 bytes.
                if (expectSize > 0 && declared > 0 && declared != expectSize) return@execute RangeResult(0, true, null)
                val channel = resp.bodyAsChannel()
                val buf = ByteArray(16 * 1024)
                var read = 0L
                val want = to - from + 1
                // Reading stops once want bytes have arrived or the channel yields nothing more.
                while (read < want) {
                    val n = channel.readAvailable(buf, 0, buf.size)
                    if (n <= 0) break
                    read += n
                }
                // Cancelling drops the rest of the body, which matters when a server ignores Range
                // and sends the whole file.
                channel.cancel(null)
                RangeResult(read, false, null)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so that cancelling rank's job ends this coroutine instead
            // of recording it as an error.
            if (e is CancellationException) throw e
            RangeResult(0, false, "${e::class.simpleName}: ${e.message ?: "-"}")
        }

    private suspend fun probeOne(
        http: HttpClient,
        url: String,
        expectSize: Long,
    ): SourceSample {
        val t0 = TimeSource.Monotonic.markNow()
        return try {
            http.prepareGet(url) {
                header(HttpHeaders.Range, "bytes=0-${PROBE_CHUNK - 1}")
            }.execute { resp ->
                val declared = declaredTotal(resp)
                // 同量校验：expectSize 与声明总量均非零且不等时判 mismatch；未声明时不拒。
                if (expectSize > 0 && declared > 0 && declared != expectSize) {
                    return@execute SourceSample(url, elapsedMs = t0.elapsedNow().inWholeMilliseconds, sizeMismatch = true)
                }
                val channel = resp.bodyAsChannel()
                val buf = ByteArray(16 * 1024)
                var read = 0L
                while (read < PROBE_CHUNK) {
                    val n = channel.readAvailable(buf, 0, buf.size)
                    if (n <= 0) break
                    read += n
                }
                channel.cancel(null) // 截停剩余响应体
                // t0 is taken before the request, so the time includes connection setup and
                // response headers.
                SourceSample(url, read, t0.elapsedNow().inWholeMilliseconds)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // 诊断：记录探测异常类型与原因
            SourceSample(
                url,
                elapsedMs = t0.elapsedNow().inWholeMilliseconds,
                error = "${e::class.simpleName}: ${e.message ?: "-"}",
            )
        }
    }

    // 解析响应声明的整包总大小：Content-Range "bytes r-r/TOTAL" 优先，缺则退 Content-Length。
    // 均缺返 0（= 未声明，调用方不做同量校验）。
    internal fun declaredTotal(resp: HttpResponse): Long {
        // Example: "bytes 0-131071/5242880" gives 5242880, while a "*" total or a missing slash
        // fails to parse and falls through to Content-Length.
        resp.headers[HttpHeaders.ContentRange]?.substringAfter('/', "")?.toLongOrNull()?.let { return it }
        return resp.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
    }
}
