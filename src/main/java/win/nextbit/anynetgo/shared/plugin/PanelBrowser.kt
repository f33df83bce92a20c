package win.nextbit.anynetgo.shared.plugin

import win.nextbit.anynetgo.shared.gateway.PanelTicket

/**
 * Choose where the panel browser action should open. Prefer the ticket's https browser URL, then
 * fall back to the http(s) URL currently shown, and finally to the ticket's URL. Anything that is
 * not an http(s) URL with a host yields null.
 */
object PanelBrowser {
    fun target(ticket: PanelTicket?, current: String?): String? =
        web(ticket?.browserUrl, httpsOnly = true)
            ?: web(current)
            ?: web(ticket?.url)

    private fun web(url: String?, httpsOnly: Boolean = false): String? {
        val trimmed = url?.trim().orEmpty()
        val parsed = WebUrl.parse(trimmed) ?: return null
        // A URL that parses but has no host is rejected, even with an accepted scheme.
        if (parsed.host.isEmpty()) return null
        // Only the ticket's browser URL must be https. The current and ticket URLs may also be
        // http.
        return if (parsed.scheme == "https" || (!httpsOnly && parsed.scheme == "http")) {
            // This returns the trimmed input string, not a value rebuilt from the parse.
            trimmed
        } else {
            null
        }
    }
}
