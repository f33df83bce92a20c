package win.nextbit.anynetgo.shared.net

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Minimal retry-on-transient + time-budget helper.
 *
 * When a site's node is temporarily unreachable we keep **the same request** alive — retry
 * the transient failure a few times at a fixed interval, all inside a total time budget,
 * then give up. A permanent failure is never retried.
 *
 * Deliberately simple: a linear retry every [RetryBudget.delayMs] inside
 * [RetryBudget.budgetMs]. No backoff curve, no circuit-breaking.
 */

/**
 * Retries [block] while [isTransient] holds on its result, bounded by [budget].
 *
 * Semantics:
 * - The initial call runs immediately (no up-front delay). If it isn't transient, return at once.
 * - Transient result + attempts left: fire [onAttempt] then delay [RetryBudget.delayMs],
 *   then retry. Up to [RetryBudget.limit] attempts total, and never past the
 *   [RetryBudget.budgetMs] wall clock — whichever runs out first.
 * - [onAttempt] receives the attempt number (starting at 2) so callers can log every retry
 *   attempt.
 * - Attempts exhausted while still transient: return the LAST result (still transient).
 * - Non-transient result: return immediately, never retried.
 * - [withTimeoutOrNull] maps the budget expiry to a null block result; the last result seen
 *   before expiry is still returned.
 */
suspend fun <T> retryTransient(
    budget: RetryBudget,
    onAttempt: (attempt: Int) -> Unit = {},
    isTransient: (T) -> Boolean,
    block: suspend () -> T,
): T? {
    // A private sentinel compared by identity, so no real result from block, null included, can be
    // mistaken for "never finished".
    val notRun = Any()
    @Suppress("UNCHECKED_CAST")
    var last: T = notRun as T
    // Budget expiry cancels whichever call or delay is in flight; the timeout is swallowed here
    // and control falls through to the return below.
    withTimeoutOrNull(budget.budgetMs) {
        var attempt = 1
        var result = block()
        while (true) {
            currentCoroutineContext().ensureActive()
            // Recorded before the exit check, so an expiry during the following delay or call
            // still yields this result.
            last = result
            // The limit counts the first call: a limit of 3 with delayMs 500 means at most three
            // calls and 1000 ms of waiting.
            if (!isTransient(result) || attempt >= budget.limit) break
            attempt++
            onAttempt(attempt)
            delay(budget.delayMs)
            result = block()
        }
    }
    // notRun only if the budget expired before even the first call returned.
    return if (last === notRun) null else last
}

/**
 * Convenience wrapping [retryTransient] for [Result]-returning block seams, classifying
 * failure transience via [RetryPolicy.isTransient]. A failure still present once the attempts
 * are exhausted is returned as-is.
 */
suspend fun <T> retryTransientCatching(
    budget: RetryBudget,
    onAttempt: (attempt: Int) -> Unit = {},
    block: suspend () -> Result<T>,
): Result<T> {
    // A success has no exception, so null reaches the policy, which classifies it permanent and
    // stops retrying.
    return retryTransient(
        budget = budget,
        onAttempt = onAttempt,
        isTransient = { r -> RetryPolicy.isTransient(r.exceptionOrNull()) },
        block = block,
    )
        // Budget expired before the first result. Surface a clean marker.
        ?: Result.failure(RetryBudgetExceeded())
}
