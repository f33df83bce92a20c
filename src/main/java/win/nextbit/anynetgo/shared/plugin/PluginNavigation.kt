package win.nextbit.anynetgo.shared.plugin

/**
 * Policy for leaving a plugin page. Pure function of `(url, uiBase, pages, whether the
 * navigation came from the main frame)`.
 */
object PluginNavigation {

    /** Onward navigation away from a plugin page. */
    sealed interface MainFrame {
        /** Stays in the hosted plugin WebView. */
        data object Allow : MainFrame

        /** Not allowed inside the shell; hand to the system browser. */
        data class OpenExternally(val url: String) : MainFrame
    }

    /**
     * A navigation that would open a new window or tab. An in-scope URL matching a
     * non-commerce plugin page opens in the app ([OpenInApp]); any other in-scope URL opens
     * externally with a ticket. Anything else goes to the system browser.
     */
    sealed interface NewWindow {
        /** A matching non-commerce plugin page → new in-app WebView. */
        data class OpenInApp(val url: String, val page: PluginPage) : NewWindow

        /** An in-scope URL with no matching non-commerce page: open outside the app with a ticket. */
        data class OpenExternallyWithTicket(val url: String) : NewWindow

        /** Anything else (no ui base, not from the main frame, out of scope): plain external browser, no ticket. */
        data class OpenExternally(val url: String) : NewWindow
    }

    fun mainFrame(url: String, uiBase: String): MainFrame {
        // about: URLs are always allowed, whatever the ui base.
        if (WebUrl.schemeOf(url) == "about") return MainFrame.Allow
        if (PluginPages.isInScope(url, uiBase)) return MainFrame.Allow
        // A gateway return URL stays in the WebView even though it is outside the ui base scope.
        if (PluginPages.gatewayReturn(url, uiBase) != null) return MainFrame.Allow
        return MainFrame.OpenExternally(url)
    }

    /**
     * [pages] are the plugin's pages, as loadable URLs.
     * Only a navigation from the main frame may reach [NewWindow.OpenInApp] or
     * [NewWindow.OpenExternallyWithTicket].
     */
    fun newWindow(
        url: String,
        uiBase: String?,
        pages: List<PluginPage> = emptyList(),
        fromMainFrame: Boolean = true,
    ): NewWindow = when {
        // This is checked before scope, so a navigation with no ui base or from a subframe never
        // gets a ticket. Failing this check also lets uiBase count as non-null in the branches
        // below.
        uiBase.isNullOrEmpty() || !fromMainFrame -> {
            NewWindow.OpenExternally(url)
        }

        PluginPages.isInScope(url, uiBase) -> {
            // The first matching page wins, so the order of pages decides. Commerce pages are
            // skipped even when the URL is in their scope, so such a URL falls through to the
            // ticketed external open.
            val page = pages.firstOrNull { !it.commerce && PluginPages.isInScope(url, it.url) }
            if (page != null) NewWindow.OpenInApp(url, page)
            else NewWindow.OpenExternallyWithTicket(url)
        }

        else -> {
            NewWindow.OpenExternally(url)
        }
    }
}
