/*
 * Checks the plugin web-page helpers on one fixed AppConfig. The tests cover which UI pages are
 * listed and their URLs, scope checks against the UI base, ticket and return-URL handling around
 * the gateway, and navigation decisions for the main frame and new windows. They also cover panel
 * and customer-service targets, the notice badge window, allowed link schemes, the user-agent
 * suffix and WebUrl parsing.
 */
package win.nextbit.anynetgo.shared.plugin

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.model.AppConfig
import win.nextbit.anynetgo.shared.model.AppConfig.UiPage
import win.nextbit.anynetgo.shared.model.PageSwitches
import win.nextbit.anynetgo.shared.plugin.PluginNavigation.MainFrame
import win.nextbit.anynetgo.shared.plugin.PluginNavigation.NewWindow

class PluginPagesTest {
    private val base = "https://ui.example/app"
    /**
     * A same-host gateway URL whose next parameter is the percent-encoded address of base/p.
     */
    private val gw = "https://ui.example/gw?x&next=https%3A%2F%2Fui.example%2Fapp%2Fp"
    /**
     * uiBase carries spaces and a trailing slash. Some pages have a relative path, a .. segment
     * (plain or percent-encoded) or a blank id, and none of those appear in the lists asserted
     * below.
     */
    private val cfg = AppConfig(uiBase = " $base/ ", uiPages = listOf(
        UiPage("overview", "/o"), UiPage("traffic", "/t"), UiPage("shop", "/s", commerce = true), UiPage("invite", "/i"),
        UiPage("invite_code", "/ic"), UiPage("support", "/help"), UiPage("custom", "/c"),
        UiPage("rel", "x"), UiPage("up", "/a/../x"), UiPage(" ", "/e"), UiPage("enc", "/%2e%2e/x"),
    ), panel = AppConfig.Panel(pages = PageSwitches(mapOf("overview" to true, "invite" to true, "shop" to true, "custom" to false))))

    @Test
    fun accountPagesFollowSwitchesPurchasesAndOrder() {
        val pages = PluginPages.accountPages(cfg)
        // Only overview, invite_code and traffic are listed, in that fixed order rather than
        // config order, and shop joins before traffic only when purchases are allowed.
        assertEquals(listOf("overview", "invite_code", "traffic"), pages.map { it.id })
        assertEquals("$base/o", pages[0].url)
        assertEquals(listOf("overview", "invite_code", "shop", "traffic"), PluginPages.accountPages(cfg, allowPurchases = true).map { it.id })
        // Without a panel, every valid page is listed in a fixed order, and the malformed ones are
        // left out.
        assertEquals(listOf("overview", "traffic", "shop", "invite", "invite_code", "support", "custom"),
            PluginPages.available(cfg.copy(panel = null), allowPurchases = true).map { it.id })
        assertEquals("$base/help", PluginPages.page("support", cfg)?.url)
        // An http UI base yields no pages, and a base without a host gives no uiBase.
        assertEquals(emptyList(), PluginPages.resolve(cfg.copy(uiBase = "http://ui.example/app")))
        assertNull(PluginPages.uiBase(cfg.copy(uiBase = "https://")))
    }

    @Test
    fun scopeChecksAndGatewayReturn() {
        // The host is compared case-insensitively and the base's trailing slash is ignored. A
        // sibling prefix, another port, an encoded slash or a dot segment all fall out of scope.
        assertTrue(PluginPages.isInScope("https://UI.example/app/x", base))
        assertTrue(PluginPages.isInScope(base, "$base/"))
        for (out in listOf("https://ui.example/app2", "https://ui.example:8443/app/x", "https://ui.example/app/%2F..", "https://ui.example/app/./x"))
            assertFalse(PluginPages.isInScope(out, base), out)
        // ticketTarget unwraps the gateway's next address and returns any other URL unchanged.
        assertEquals("$base/p", PluginPages.ticketTarget(gw, base))
        assertEquals("$base/q", PluginPages.ticketTarget("$base/q", base))
        // gatewayReturn gives null for a gateway on another host or for a malformed percent
        // escape.
        assertNull(PluginPages.gatewayReturn(gw.replace("ui.example/gw", "other.example/gw"), base))
        assertNull(PluginPages.gatewayReturn("https://ui.example/gw?next=%zz", base))
        // openUrl drops the old t, keeps other parameters including the valueless flag, appends t,
        // theme and lang in that order, and keeps the fragment.
        assertEquals("$base/p?a=1&flag&t=T&theme=dark&lang=en#f", PluginPages.openUrl("$base/p?t=old&a=1&flag#f", "T", "dark", "en"))
        // withoutTicket strips the query and keeps a non-default port.
        assertEquals("https://ui.example:8443/app", PluginPages.withoutTicket("https://ui.example:8443/app?t=x"))
    }

    @Test
    fun navigationPolicy() {
        // about:blank, in-scope URLs and the gateway URL load in the main frame; anything else
        // opens externally.
        assertEquals(MainFrame.Allow, PluginNavigation.mainFrame("about:blank", base))
        assertEquals(MainFrame.Allow, PluginNavigation.mainFrame("$base/x", base))
        assertEquals(MainFrame.Allow, PluginNavigation.mainFrame(gw, base))
        assertEquals(MainFrame.OpenExternally("https://other.example/"), PluginNavigation.mainFrame("https://other.example/", base))
        val pages = listOf(PluginPage("shop", "$base/s", true), PluginPage("o", "$base/o", false))
        // A URL under a non-commerce page opens in the app with that page. One under a commerce
        // page opens externally with a ticket. A request not from the main frame, or an
        // out-of-scope URL, opens plainly outside.
        assertEquals(NewWindow.OpenInApp("$base/o/d", pages[1]), PluginNavigation.newWindow("$base/o/d", base, pages))
        assertEquals(NewWindow.OpenExternallyWithTicket("$base/s/1"), PluginNavigation.newWindow("$base/s/1", base, pages))
        assertEquals(NewWindow.OpenExternally("$base/o"), PluginNavigation.newWindow("$base/o", base, pages, fromMainFrame = false))
        assertEquals(NewWindow.OpenExternally("https://other.example/"), PluginNavigation.newWindow("https://other.example/", base, pages))
    }

    @Test
    fun panelBrowserAndCustomerServiceTargets() {
        // A trimmed https browserUrl wins. An http browserUrl is passed over for the trimmed
        // fallback, which may be http. A file fallback gives way to the ticket URL. With neither
        // usable, the result is null.
        assertEquals("https://b.example/x", PanelBrowser.target(PanelTicket("GET", "https://t.example/u", browserUrl = " https://b.example/x "), "https://c.example"))
        assertEquals("http://c.example/x", PanelBrowser.target(PanelTicket("GET", "https://t.example/u", browserUrl = "http://b.example"), " http://c.example/x "))
        assertEquals("https://t.example/u", PanelBrowser.target(PanelTicket("GET", "https://t.example/u"), "file:///x"))
        assertNull(PanelBrowser.target(null, "https://"))
        // A configured support page wins; otherwise the widget is used, and a widget with an empty
        // id gives null.
        assertEquals(CustomerServiceTarget.Plugin(PluginPage("support", "$base/help", false)), CustomerService.target(cfg))
        val widget = AppConfig(support = AppConfig.Support(customerService = AppConfig.Support.Embed("crisp", "id1")))
        assertEquals(CustomerServiceTarget.Widget("crisp", "id1"), CustomerService.target(widget))
        assertNull(CustomerService.target(AppConfig(support = AppConfig.Support(customerService = AppConfig.Support.Embed("crisp", "")))))
    }

    @Test
    fun noticeBadgeExternalLinkAndUserAgent() {
        val now = 10_000_000L
        // The badge pulses when the latest notice is newer than the last seen one and inside the
        // window. Up to 300 ahead of now still counts, and 301 does not.
        assertFalse(NoticeBadge.shouldPulse(null, null, now))
        assertTrue(NoticeBadge.shouldPulse(now - 100, null, now))
        assertTrue(NoticeBadge.shouldPulse(now - 100, now - 200, now))
        assertFalse(NoticeBadge.shouldPulse(now - 100, now - 100, now))
        assertFalse(NoticeBadge.shouldPulse(now - NoticeBadge.WINDOW_SECONDS - 1, null, now))
        assertTrue(NoticeBadge.shouldPulse(now + 300, null, now))
        assertFalse(NoticeBadge.shouldPulse(now + 301, null, now))
        // The tg scheme is allowed. javascript in any case, itms-services, a missing scheme and a
        // scheme with a space are refused.
        assertTrue(ExternalLink.allowed("tg://resolve?domain=x"))
        for (bad in listOf("JavaScript:alert(1)", "itms-services://x", "no-scheme", "a b:c")) assertFalse(ExternalLink.allowed(bad), bad)
        // The build number in parentheses is dropped from the version.
        assertEquals("AnyNetGo/1.2.3 (android; zh-Hans)", pluginUserAgentSuffix("1.2.3 (45)", "android", "zh-Hans"))
    }

    @Test
    fun webUrlParsesAndRebuilds() {
        // parse trims input, lowercases scheme and host, drops user info, and keeps port, path,
        // query and fragment.
        val u = WebUrl.parse(" HTTPS://u:p@Host.Example:8443/p/a?x=1&y#frag ")!!
        assertEquals(WebUrl("https", "host.example", 8443, "/p/a", "x=1&y", "frag"), u)
        // A key without = pairs with null.
        assertEquals(listOf("x" to "1", "y" to null), u.queryPairs())
        assertEquals(WebUrl("https", "[::1]", 9, "/x", null, null), WebUrl.parse("https://[::1]:9/x"))
        // An opaque URL gets an empty host and port -1. A non-numeric port falls back to 443. An
        // empty query becomes null while an empty fragment stays empty.
        assertEquals(WebUrl("mailto", "", -1, "", null, null), WebUrl.parse("mailto:a@b"))
        assertEquals(WebUrl("https", "h", 443, "/p", null, ""), WebUrl.parse("https://h:abc/p?#"))
        // An unclosed IPv6 bracket or a missing colon fails the parse.
        assertNull(WebUrl.parse("https://[::1/x"))
        assertNull(WebUrl.parse("nocolon"))
        // withQuery with an empty string removes the query, and the default port is left out when
        // rebuilding.
        assertEquals("https://h/p", WebUrl.parse("https://h:443/p")!!.withQuery(""))
    }
}
