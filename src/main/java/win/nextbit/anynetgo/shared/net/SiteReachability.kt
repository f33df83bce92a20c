package win.nextbit.anynetgo.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.request.head
import io.ktor.client.request.header
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fixed list of well-known sites for the Internet-Reachability (互联网可达性探测) card.
 * The set is a constant; each probe sends an HTTPS HEAD to the site with a short timeout
 * and only reports whether it answered and how long that took.
 */
object SiteReachability {

    data class Site(val name: String, val host: String, val brand: String)

    /** Order = probe order = display order. */
    val SITES: List<Site> = listOf(
        Site("Baidu", "www.baidu.com", "baidu"),
        Site("Aliyun", "www.aliyun.com", "aliyun"),
        Site("Google", "www.google.com", "google"),
        Site("GitHub", "github.com", "github"),
        Site("YouTube", "www.youtube.com", "youtube"),
        Site("Cloudflare", "one.one.one.one", "cloudflare"),
    )

    /** Per-site budget: 5s. A site that hasn't answered by then is reported as unreachable. */
    const val TIMEOUT_MS = 5_000L

    /** Latency boundary in milliseconds below which a site counts as fast. */
    const val FAST_THRESHOLD_MS = 500

    sealed interface Outcome {
        /** Site answered before the timeout; [ms] is the elapsed time of the request, ≥1. */
        data class Reachable(val ms: Int) : Outcome

        /** Unreachable / blocked / timed out. */
        data object Unreachable : Outcome
    }

    /**
     * Refuses to probe things that are not a plausible public hostname. Rejects
     * private/loopback/link-local/multicast dotted-decimal IPs, all-digit or hex-looking
     * IPv4 forms (`0x7f…`, `2130706433`), localhost names, and malformed names.
     */
    fun isProbeable(host: String): Boolean {
        val h = host.trim().removeSuffix(".")
        // The trailing dot is stripped first, so "github.com." passes; 253 is the longest DNS name
        // allowed.
        if (h.isEmpty() || h.length > 253) return false
        if (h.any { it.isWhitespace() || it.isISOControl() }) return false
        if (h.any { it == '/' || it == '?' || it == '#' || it == '@' || it == ':' || it == '\\' || it == '[' || it == ']' }) return false
        val lower = h.lowercase(Locale.ROOT)
        if (lower == "localhost" || lower.endsWith(".localhost")) return false
        ipv4Octets(h)?.let { b ->
            val o0 = b[0]
            val priv = o0 == 127 || o0 == 0 || o0 == 10 ||
                (o0 == 172 && b[1] in 16..31) ||
                (o0 == 192 && b[1] == 168) ||
                (o0 == 169 && b[1] == 254) ||
                (o0 in 224..239) // multicast
            if (priv) return false
            // Any other dotted-decimal address is accepted.
            return true
        }
        // Obfuscated IPv4 like "0x7f.0x0.0x0.0x1" or "2130706433" — all-digit / hex — refuse.
        if (lower.all { it.isDigit() || it == '.' }) return false
        if (lower.startsWith("0x") || lower.contains(".0x")) return false
        if (h.contains(':')) return false // bare IPv6 literal without brackets
        return true
    }

    private fun ipv4Octets(h: String): IntArray? {
        val parts = h.split(".")
        if (parts.size != 4) return null
        val out = IntArray(4)
        for (i in 0..3) {
            val v = parts[i].toIntOrNull() ?: return null
            if (v !in 0..255) return null
            // A part like "010" makes the whole host non-IPv4 here; the all-digit check in
            // isProbeable then rejects it.
            if (parts[i].length > 1 && parts[i][0] == '0') return null // reject octal-ish "010"
            out[i] = v
        }
        return out
    }

    /**
     * Probe one site: HTTPS HEAD to `https://<host>` with a hard timeout. Any response counts
     * as "reachable"; a network error or the timeout elapsing is reported as
     * [Outcome.Unreachable], not thrown, so one blocked site never fails the whole pass.
     */
    suspend fun probe(client: HttpClient, host: String): Outcome {
        // Re-validate the host before any request is made.
        if (!isProbeable(host)) return Outcome.Unreachable
        val start = TimeSource.Monotonic.markNow()
        val reachable = withTimeoutOrNull(TIMEOUT_MS) {
            try {
                client.head("https://$host") {
                    header("User-Agent", "AnyNetGo-reach/1.0")
                }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                false
            }
        }
        // Both null (the 5s timeout elapsed) and false (the request threw) map to Unreachable.
        if (reachable != true) return Outcome.Unreachable
        // Clamped to at least 1 so a sub-millisecond answer still reports a positive latency; the
        // value stays under about 5000, so toInt cannot overflow.
        val ms = start.elapsedNow().inWholeMilliseconds.toInt().coerceAtLeast(1)
        return Outcome.Reachable(ms)
    }
}
