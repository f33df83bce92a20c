/*
 * Turns an app config's plugin page entries into absolute https URLs under a configured base,
 * filters them by panel switches and purchase permission, and builds the URLs used to open them.
 * resolve feeds available, which page and accountPages select from. openUrl and withoutTicket
 * rewrite query parameters. isInScope, gatewayReturn and ticketTarget check whether a URL stays on
 * the base origin and under its path.
 */
package win.nextbit.anynetgo.shared.plugin

import win.nextbit.anynetgo.shared.model.AppConfig

object PluginPages {

    /**
     * Maps a page id to the panel switch that governs it, so traffic follows overview and orders
     * follows shop; ids not listed use their own id as the key.
     */
    val switchKey: Map<String, String> = mapOf(
        "overview" to "overview",
        "traffic" to "overview",
        "notices" to "notices",
        "invite" to "invite",
        "invite_code" to "invite",
        "renew" to "renew",
        "shop" to "shop",
        "orders" to "shop",
    )

    val purchaseIds = setOf("shop", "orders", "renew")

    /**
     * Pages listed here stay even when panel switches exist and do not enable them.
     */
    val unswitchedIds = setOf("support")

    val accountPageOrder: List<String> = listOf("overview", "invite_code", "invite", "shop", "traffic", "notices")

    fun uiBase(config: AppConfig?): String? {
        // Trailing slashes are removed so that appending a path beginning with "/" gives no double
        // slash.
        val raw = config?.uiBase?.trim()?.trimEnd('/').orEmpty()
        if (raw.isEmpty()) return null
        val u = WebUrl.parse(raw) ?: return null
        return if (u.scheme == "https" && u.host.isNotEmpty()) raw else null
    }

    fun resolve(config: AppConfig?): List<PluginPage> {
        val base = uiBase(config) ?: return emptyList()
        return config?.uiPages.orEmpty().mapNotNull { p ->
            val id = p.id.trim()
            // Blank ids, relative paths and paths containing ".." are dropped before
            // concatenation.
            if (id.isEmpty() || !p.path.startsWith("/") || p.path.contains("..")) return@mapNotNull null
            val url = base + p.path
            // The full URL is checked again, which also drops encoded separators and dot segments.
            if (!isInScope(url, base)) return@mapNotNull null
            PluginPage(id, url, p.commerce == true)
        }
    }

    fun available(config: AppConfig?, allowPurchases: Boolean = false): List<PluginPage> {
        var pages = resolve(config)
        val switches = config?.panel?.pages
        if (switches != null) {
            pages = pages.filter { p ->
                if (p.id in unswitchedIds) return@filter true
                // A switch missing from the map counts as off, since only true keeps the page.
                switches.map[switchKey[p.id] ?: p.id] == true
            }
        }
        if (!allowPurchases) pages = pages.filterNot { it.id in purchaseIds }
        return pages
    }

    fun page(id: String, config: AppConfig?, allowPurchases: Boolean = false): PluginPage? =
        available(config, allowPurchases).find { it.id == id }

    fun accountPages(config: AppConfig?, allowPurchases: Boolean = false): List<PluginPage> {
        var pages = available(config, allowPurchases)
        // When both invite pages exist, only invite_code is kept.
        if (pages.any { it.id == "invite_code" }) pages = pages.filterNot { it.id == "invite" }
        // Output follows accountPageOrder, so ids not listed there, such as support, are dropped,
        // and only the first page per id is used.
        return accountPageOrder.mapNotNull { id -> pages.find { it.id == id } }
    }

    /**
     * Only the exact value "inapp" opens in the app; null or any other value opens the browser.
     */
    fun opensInBrowser(panelOpenMode: String?): Boolean = panelOpenMode != "inapp"

    fun openUrl(page: String, ticket: String, theme: String, lang: String): String {
        val u = WebUrl.parse(page) ?: return page
        // Old t, theme and lang pairs are removed so each appears once, appended last. Other pairs
        // keep their order. Values are joined without encoding, and a pair with no value is
        // written as a bare key.
        val keep = u.queryPairs().filterNot { it.first == "t" || it.first == "theme" || it.first == "lang" }
        val query = (keep + listOf("t" to ticket, "theme" to theme, "lang" to lang))
            .joinToString("&") { (k, v) -> if (v == null) k else "$k=$v" }
        return u.withQuery(query)
    }

    fun withoutTicket(page: String): String {
        val u = WebUrl.parse(page) ?: return page
        val keep = u.queryPairs().filter { it.first != "t" }
        return u.withQuery(keep.joinToString("&") { (k, v) -> if (v == null) k else "$k=$v" })
    }

    fun isInScope(url: String, uiBase: String): Boolean {
        val u = WebUrl.parse(url) ?: return false
        val b = WebUrl.parse(uiBase) ?: return false
        if (u.scheme != b.scheme || u.host != b.host || u.port != b.port) return false
        val basePath = b.rawPath.trimEnd('/')
        val path = u.rawPath
        if (ambiguousPath(path)) return false
        // Base path "/app" admits "/app" and "/app/x" but not "/application".
        return path == basePath || path.startsWith("$basePath/")
    }

    // Looks for an in-scope return URL among the query values of a same-origin gateway URL.
    fun gatewayReturn(url: String, uiBase: String): String? {
        val u = WebUrl.parse(url) ?: return null
        val b = WebUrl.parse(uiBase) ?: return null
        if (u.scheme != "https" && u.scheme != "http") return null
        if (u.host.isEmpty() || u.scheme != b.scheme || u.host != b.host || u.port != b.port) return null
        for ((_, value) in u.queryPairs()) {
            val v = value ?: continue
            // Each value is decoded once; values with bad escapes or invalid UTF-8 are skipped,
            // and the first in-scope value wins.
            val decoded = percentDecodeOnce(v) ?: continue
            if (isInScope(decoded, uiBase)) return decoded
        }
        return null
    }

    fun ticketTarget(url: String, uiBase: String): String? =
        if (isInScope(url, uiBase)) url else gatewayReturn(url, uiBase)

    // Returns null for malformed escapes or bytes that are not valid UTF-8.
    private fun percentDecodeOnce(s: String): String? {
        if (!s.contains('%')) return s
        val out = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '%' -> {
                    // Two hex digits must follow each "%", so "%4" at the end returns null.
                    if (i + 2 >= s.length) return null
                    val hi = s[i + 1].digitToIntOrNull(16) ?: return null
                    val lo = s[i + 2].digitToIntOrNull(16) ?: return null
                    out.add(((hi shl 4) or lo).toByte())
                    i += 3
                }
                else -> {
                    val next = s.indexOf('%', i)
                    val end = if (next < 0) s.length else next
                    // Literal runs are copied as their UTF-8 bytes.
                    s.substring(i, end).encodeToByteArray().forEach { out.add(it) }
                    i = end
                }
            }
        }
        val bytes = out.toByteArray()
        val text = bytes.decodeToString()
        // decodeToString replaces malformed sequences, so re-encoding differs from the bytes
        // exactly when they were not valid UTF-8.
        return if (text.encodeToByteArray().contentEquals(bytes)) text else null
    }

    private fun ambiguousPath(path: String): Boolean {
        val lower = path.lowercase()
        // Rejects percent-encoded slash, backslash or dot in either letter case, and any literal
        // backslash.
        if ("%2f" in lower || "%5c" in lower || "%2e" in lower || "\\" in path) return true
        return path.split("/").any { it == ".." || it == "." }
    }
}

/**
 * Only the part of appVersion before its first space is kept, so "1.2 beta" yields version "1.2".
 */
fun pluginUserAgentSuffix(appVersion: String, platform: String, lang: String): String =
    "AnyNetGo/${appVersion.substringBefore(' ')} ($platform; $lang)"
