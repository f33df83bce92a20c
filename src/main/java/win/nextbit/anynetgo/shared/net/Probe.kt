/*
 * Launches every candidate's attempt concurrently, yet picks the first success in list order
 * rather than the fastest one.
 */
package win.nextbit.anynetgo.shared.net

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 顺序语义的"竞速探测":并发启动 [probe],结果按原列表先后顺序挑第一个幸存者(有序 first-win,**不是**谁先发包谁赢)。
 *
 * - 前面的候选探成功 → 即使后面的先回应,也仍用前面的(`首个成功者,非最先发包者`)。
 * - 挑中后取消其余探测;全败返回 null。
 */
suspend fun <T> firstReachableInOrder(candidates: List<T>, probe: suspend (T) -> Boolean): T? =
    firstSuccessInOrder(candidates) { c -> c.takeIf { probe(it) } }

/** [firstReachableInOrder] 的结果版:每候选产出 `R?`(null = 不可用),挑首个非 null,取消其余。 */
suspend fun <T, R : Any> firstSuccessInOrder(candidates: List<T>, attempt: suspend (T) -> R?): R? {
    if (candidates.isEmpty()) return null
    // A single candidate is attempted directly, without starting any child coroutine.
    if (candidates.size == 1) return attempt(candidates[0])
    return coroutineScope {
        val jobs = candidates.map { async { attempt(it) } }
        try {
            var found: R? = null
            for (job in jobs) {
                // If candidate 0 succeeds slowly while candidate 1 answers first, candidate 0
                // still wins.
                val r = job.await()
                if (r != null) {
                    found = r
                    break
                }
            }
            found
        } finally {
            // Cancels the remaining probes after a pick, an all-fail result or an exception, so
            // the scope need not wait for them.
            jobs.forEach { it.cancel() }
        }
    }
}
