/*
 * Checks AppConfig.decodeTolerant, which turns any JSON element into an AppConfig, keeps fields of
 * the right type and drops wrongly typed ones instead of failing. It also checks how
 * LocalizedText.resolved picks a language.
 */
package win.nextbit.anynetgo.shared.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class AppConfigTest {
    /**
     * Parsing to a JsonElement first lets the tests feed any JSON shape, arrays included.
     */
    private fun decode(s: String) = AppConfig.decodeTolerant(Json.parseToJsonElement(s))

    @Test
    fun decodeTolerantReadsConfig() {
        // Unknown keys such as extra, and page switches whose value is not a boolean, are ignored.
        val c = decode("""{"site":{"name":{"zh":"站","en":"Site"},"logo":"https://l.example/a.png"},"theme":{"mode":"dark","primary":"#123456"},
            "panel":{"enabled":true,"pages":{"shop":true,"x":"y"}},"dns":{"force":true,"forceServer":"https://d.example/dns-query"},
            "uiBase":"https://ui.example","uiPages":[{"id":"shop","path":"/s","commerce":true}],"features":{"siteReachability":true},"extra":1}""")!!
        assertEquals("Site", c.site?.name?.resolved(listOf("en")))
        assertEquals(ThemeColorSpec("#123456"), c.theme?.primary)
        assertEquals(AppConfig.Panel(enabled = true, pages = PageSwitches(mapOf("shop" to true))), c.panel)
        assertEquals(AppConfig.Dns(true, "https://d.example/dns-query"), c.dns)
        assertEquals(listOf(AppConfig.UiPage("shop", "/s", true)), c.uiPages)
        assertTrue(c.showsSiteReachability)
    }

    @Test
    fun decodeTolerantDropsBadShapesAndRejectsNonObjects() {
        val c = decode("""{"site":{"name":{"zh":"站","x":1},"logo":5},"theme":{"primary":{"light":"#fff","dark":1,"x":"a"},
            "colors":{"a":"#000","b":[1]}},"panel":{"enabled":"yes","pages":[]},"support":{"qr":{"value":"q"},"customerService":[1]},
            "uiPages":[{"id":"a","path":"/a"},{"id":1,"path":"/b"},{"path":"/c"}],"features":{"siteReachability":"true"},
            "update":{"manifestUrls":["u",1]}}""")!!
        // The numeric logo is dropped, and the name keeps only its string entries.
        assertEquals(AppConfig.Site(name = LocalizedText(map = mapOf("zh" to "站"))), c.site)
        assertEquals(AppConfig.Theme(primary = ThemeColorSpec(light = "#fff"), colors = mapOf("a" to ThemeColorSpec("#000"))), c.theme)
        // The non-boolean enabled falls back to its default. An empty pages array gives empty
        // switches here, but a non-empty array yields null pages in the check below.
        assertEquals(AppConfig.Panel(pages = PageSwitches()), c.panel)
        assertEquals(AppConfig.Support(qr = AppConfig.Support.Embed(value = "q")), c.support)
        // UI pages without a string id are dropped, while other pages in the same list survive.
        assertEquals(listOf(AppConfig.UiPage("a", "/a")), c.uiPages)
        // The string "true" is not accepted as a boolean feature flag.
        assertFalse(c.showsSiteReachability)
        assertEquals(listOf("u"), c.update?.manifestUrls)
        assertNull(decode("""{"panel":{"pages":[1]}}""")!!.panel?.pages)
        // A top-level array is rejected as a whole with null.
        assertNull(decode("""[{"ua":"x"}]"""))
    }

    @Test
    fun localizedTextPicksPreferredThenZhEnFirst() {
        // The empty ru entry counts as missing.
        val m = LocalizedText(map = mapOf("zh" to "中", "en" to "En", "zh-TW" to "繁", "ru" to ""))
        // Matching ignores case. en-US falls back to en. With no match, zh wins. Without zh or en,
        // the first entry is used. A non-empty plain text takes precedence over the map.
        assertEquals("繁", m.resolved(listOf("zh-tw")))
        assertEquals("En", m.resolved(listOf("en-US")))
        assertEquals("中", m.resolved(listOf("ru", "fr")))
        assertEquals("日", LocalizedText(map = mapOf("ja" to "日")).resolved(listOf("fr")))
        assertEquals("S", LocalizedText("S", mapOf("en" to "En")).resolved(listOf("en")))
        assertEquals("", LocalizedText("").resolved())
    }
}
