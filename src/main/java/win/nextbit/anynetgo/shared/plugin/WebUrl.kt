/*
 * Splits a URL string into a scheme, a lowercased host, a port, a path, a query and a fragment,
 * without percent-decoding, and can rebuild it with a new query. parse calls schemeOf first and
 * fills in any absent port from defaultPort. withQuery checks the port against the same defaults,
 * so a default port is left out again when the URL is rebuilt. User info before '@' is dropped
 * while parsing and is never restored.
 */
package win.nextbit.anynetgo.shared.plugin

data class WebUrl(
    val scheme: String,
    val host: String,
    val port: Int,
    val rawPath: String,
    val query: String?,
    val fragment: String?,
) {
    /**
     * Each item splits at its first '=' only, and a bare key gets a null value, so "a=1&b&&c=x=y"
     * yields (a,1), (b,null), (c,"x=y"); empty items are dropped.
     */
    fun queryPairs(): List<Pair<String, String?>> =
        (query ?: "")
            .split('&')
            .filter { it.isNotEmpty() }
            .map { item ->
                val equals = item.indexOf('=')
                if (equals < 0) item to null else item.substring(0, equals) to item.substring(equals + 1)
            }

    fun withQuery(newQuery: String): String {
        val authority = if (port == defaultPort(scheme)) host else "$host:$port"
        val fragmentPart = fragment?.let { "#$it" }.orEmpty()
        // An empty newQuery drops the '?' entirely, but a fragment is kept even when it is empty.
        return "$scheme://$authority$rawPath${if (newQuery.isEmpty()) "" else "?$newQuery"}$fragmentPart"
    }

    companion object {
        fun schemeOf(url: String): String? {
            val index = url.indexOf(':')
            // A ':' at index 0, or no ':' at all, means there is no scheme.
            if (index <= 0) return null
            val scheme = url.substring(0, index).lowercase()
            return scheme.takeIf {
                it.isNotEmpty() && it.all { character -> character.isLetterOrDigit() || character == '+' || character == '-' || character == '.' }
            }
        }

        fun parse(url: String): WebUrl? {
            val trimmed = url.trim()
            val scheme = schemeOf(trimmed) ?: return null
            val afterScheme = trimmed.substringAfter("://", "")
            // Without "://", as in "mailto:x", only the scheme is kept, and the host and path are
            // empty.
            if (afterScheme.isEmpty()) return WebUrl(scheme, "", defaultPort(scheme), "", null, null)

            val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
                .let { if (it < 0) afterScheme.length else it }
            val authority = afterScheme.substring(0, authorityEnd)
            val remaining = afterScheme.substring(authorityEnd)
            // Everything up to the last '@' is user info and is dropped.
            val hostPort = authority.substringAfterLast('@')
            val host: String
            val port: Int
            // Bracketed IPv6 literal keeps its brackets in the host
            if (hostPort.startsWith("[")) {
                val end = hostPort.indexOf(']')
                if (end < 0) return null
                host = hostPort.substring(0, end + 1).lowercase()
                val suffix = hostPort.substring(end + 1)
                // A missing or non-numeric port falls back to the scheme default, which is -1 for
                // schemes other than http and https.
                port = suffix.removePrefix(":").toIntOrNull() ?: defaultPort(scheme)
            } else {
                host = hostPort.substringBefore(':').lowercase()
                port = hostPort.substringAfter(':', "").toIntOrNull() ?: defaultPort(scheme)
            }

            val pathEnd = remaining.indexOfFirst { it == '?' || it == '#' }.let { if (it < 0) remaining.length else it }
            val path = remaining.substring(0, pathEnd)
            val suffix = remaining.substring(pathEnd)
            // The query is null when it is absent or empty, so "/a?#f" gives a null query; a
            // trailing '#' gives an empty fragment.
            val query = suffix.removePrefix("?").substringBefore('#').takeIf { suffix.startsWith("?") && it.isNotEmpty() }
            val fragment = suffix.substringAfter('#', missingDelimiterValue = "").takeIf { suffix.contains('#') }
            return WebUrl(scheme, host, port, path, query, fragment)
        }

        private fun defaultPort(scheme: String) = when (scheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }
}
