package win.nextbit.anynetgo.shared.update

/**
 * Download-mirror fallback: artifact urls on a known release host get
 * siblings on the other release hosts, so a download can survive its
 * primary host being unreachable.
 */
object ReleaseMirrors {

    val HOSTS = listOf(
        "release.primary.example",
        "release-bucket.mirror.example",
        // Last resort: the origin via a non-default port.
        "release.origin.example:2053",
    )

    /** The url itself, then the manifest's extra mirrors with the url's path
     *  appended, then (when the url's host is one of [HOSTS]) the same path on
     *  every release host, without duplicates. Urls that are not http(s) are
     *  returned alone. */
    fun candidatesFor(url: String, extraMirrors: List<String> = emptyList()): List<String> {
        val scheme = url.substringBefore("://", "")
        if (scheme != "http" && scheme != "https") return listOf(url)
        val rest = url.substringAfter("://")
        val host = rest.substringBefore('/')
        val path = rest.removePrefix(host)
        val fromManifest = extraMirrors.mapNotNull { m ->
            val p = m.trim().trimEnd('/')
            // Mirrors without a scheme are dropped.
            if ("://" in p) p + path else null
        }
        // Host match is exact, port included.
        val fromHosts = if (host in HOSTS) HOSTS.map { "$scheme://$it$path" } else emptyList()
        // distinct keeps first occurrences, so the given url stays first.
        return (listOf(url) + fromManifest + fromHosts).distinct()
    }
}
