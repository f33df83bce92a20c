/*
 * Checks the retry helpers. retryTransientCatching and retryTransient re-run a block while its
 * outcome is transient and attempts and time budget remain. RetryPolicy.isTransient decides
 * transience. firstReachableInOrder and firstSuccessInOrder run candidates together but prefer
 * list order. AppUserAgent normalizes a global override. runTest runs on virtual time, so the
 * delays cost no real time.
 */
package win.nextbit.anynetgo.shared.net

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import win.nextbit.anynetgo.shared.apicenter.ApiCenterException
import win.nextbit.anynetgo.shared.apicenter.EndpointSelector
import win.nextbit.anynetgo.shared.gateway.GatewayException

class RetryTest {
    @Test
    fun retriesTransientFailuresUntilSuccess() = runTest {
        val attempts = mutableListOf<Int>()
        var calls = 0
        // As the tests show, the first RetryBudget argument caps the attempts and the second caps
        // the elapsed time in milliseconds.
        val r = retryTransientCatching(RetryBudget(3, 10_000, 100), onAttempt = { attempts += it }) {
            if (++calls < 3) Result.failure(GatewayException.Network(IOException("down"))) else Result.success("ok")
        }
        assertEquals("ok", r.getOrNull())
        // onAttempt fires only for retries, numbered from 2, so three calls report 2 and 3.
        assertEquals(listOf(2, 3), attempts)
    }

    @Test
    fun policyClassifiesTransience() {
        // Network errors, all-unreachable, 503 and 408 are transient. null, 404, 429, a bad
        // response and any other exception are not.
        for (e in listOf(GatewayException.Network(IOException()), ApiCenterException.Network(IOException()), EndpointSelector.AllUnreachable(),
            GatewayException.Http(503), ApiCenterException.Http(408))) assertTrue(RetryPolicy.isTransient(e), e.toString())
        for (e in listOf(null, GatewayException.Http(404), ApiCenterException.Http(429), GatewayException.BadResponse(), IllegalStateException()))
            assertFalse(RetryPolicy.isTransient(e), e.toString())
    }

    @Test
    fun givesUpOnPermanentErrorsAndWhenAttemptsOrBudgetRunOut() = runTest {
        var calls = 0
        // A permanent failure is returned after a single call.
        val permanent = retryTransientCatching(RetryBudget(5, 10_000, 100)) { calls++; Result.failure<Unit>(GatewayException.Http(404)) }
        assertEquals(1, calls)
        assertEquals(404, (permanent.exceptionOrNull() as GatewayException.Http).status)

        calls = 0
        // The statuses go 500, 501, 502; after three attempts the last failure is returned.
        val exhausted = retryTransientCatching(RetryBudget(3, 10_000, 100)) { Result.failure<Unit>(GatewayException.Http(500 + calls++)) }
        assertEquals(3, calls)
        assertEquals(502, (exhausted.exceptionOrNull() as GatewayException.Http).status)

        calls = 0
        // Every result counts as transient here, yet only three calls fit in the 250 ms budget
        // despite ten allowed attempts, and the last value is returned.
        assertEquals(3, retryTransient(RetryBudget(10, 250, 100), isTransient = { true }) { ++calls })
        assertEquals(3, calls)
        // A block that outlasts the time budget makes retryTransient return null, while the
        // catching variant yields RetryBudgetExceeded.
        assertNull(retryTransient(RetryBudget(3, 100), isTransient = { false }) { delay(500); 1 })
        assertIs<RetryBudgetExceeded>(retryTransientCatching(RetryBudget(3, 100)) { delay(500); Result.success(1) }.exceptionOrNull())
    }

    @Test
    fun firstInOrderPrefersEarlierCandidatesAndCancelsTheRest() = runTest {
        var slowFinished = false
        // Candidates run concurrently. c succeeds at once, but the earlier b wins once a has
        // failed at 100 ms, and the still-running d is cancelled.
        val hit = firstReachableInOrder(listOf("a", "b", "c", "d")) {
            when (it) {
                "a" -> { delay(100); false }
                "b" -> { delay(200); true }
                "c" -> true
                else -> { delay(10_000); slowFinished = true; true }
            }
        }
        assertEquals("b", hit)
        assertFalse(slowFinished)
        // No reachable candidate or an empty list gives null, and a single candidate gives its
        // value.
        assertNull(firstReachableInOrder(listOf(1, 2)) { false })
        assertNull(firstSuccessInOrder(emptyList<Int>()) { it })
        assertEquals("x1", firstSuccessInOrder(listOf(1)) { "x$it" })
    }

    @Test
    fun appUserAgentFallsBackToDefault() {
        // AppUserAgent is global state, so finally resets it for other tests.
        try {
            // Values are trimmed; blank or null restores DEFAULT, even after another custom value.
            AppUserAgent.set("  Custom/1 ")
            assertEquals("Custom/1", AppUserAgent.value)
            AppUserAgent.set("   ")
            assertEquals(AppUserAgent.DEFAULT, AppUserAgent.value)
            AppUserAgent.set("x")
            AppUserAgent.set(null)
            assertEquals(AppUserAgent.DEFAULT, AppUserAgent.value)
        } finally {
            AppUserAgent.set(null)
        }
    }
}
