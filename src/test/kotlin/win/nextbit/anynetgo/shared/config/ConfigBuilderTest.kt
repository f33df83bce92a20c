/*
 * Tests the sing-box config builder end to end by parsing its JSON output and comparing whole
 * sections against expected JSON. Each case starts from `base`, a small config with a selector, a
 * urltest group, two proxy nodes, a direct outbound, DNS servers and rules, and tun and mixed
 * inbounds. The cases cover every ConfigOptions field together, DNS precedence, region retargeting
 * of direct rules, the validation of custom rules, inbounds and front proxies, and the DNS
 * settings store. Later cases also cover the region catalog's locale handling and LAN address
 * detection.
 */
package win.nextbit.anynetgo.shared.config

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.config.DnsSettings.DomesticMode
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Kind
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule.Policy
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.ForeignDNS
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class ConfigBuilderTest {
    private val base = """{"log":{"level":"info"},
"dns":{"servers":[{"tag":"remote","type":"udp","server":"1.1.1.1","detour":"节点选择"},{"tag":"local","type":"udp","server":"223.5.5.5"}],
"rules":[{"clash_mode":"direct","server":"local"},{"clash_mode":"global","server":"remote"},{"rule_set":"geosite-cn","server":"local"}]},
"inbounds":[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30","fdfe::1/126"]},{"type":"mixed","tag":"m","listen_port":7890}],
"outbounds":[{"type":"selector","tag":"节点选择","outbounds":["自动选择","hk","jp"]},{"type":"urltest","tag":"自动选择","outbounds":["hk","jp"]},
{"type":"vless","tag":"hk","server":"h.example","server_port":443},{"type":"trojan","tag":"jp","server":"j.example","server_port":443},{"type":"direct","tag":"direct"}],
"route":{"final":"节点选择","rules":[{"action":"sniff"},{"action":"hijack-dns"},{"rule_set":["geoip-cn"],"outbound":"direct"},{"rule_set":["geosite-x"],"outbound":"节点选择"}],
"rule_set":[{"tag":"geoip-cn","type":"remote","format":"binary","url":"u"}]}}"""
    /**
     * Prefix of the remote rule-set URLs the builder is expected to generate.
     */
    private val geo = "https://raw.githubusercontent.com/SagerNet"

    private fun j(s: String) = Json.parseToJsonElement(s)
    private fun build(o: ConfigOptions) = j(ConfigBuilder.build(base, o)).jsonObject
    /**
     * Non-null assertion so a missing section fails the test immediately.
     */
    private fun JsonElement?.list() = this!!.jsonArray.map { it.jsonObject }
    private fun JsonObject.s(k: String) = get(k)?.jsonPrimitive?.content
    private fun List<JsonObject>.tag(t: String) = first { it.s("tag") == t }

    @Test
    fun buildAppliesEveryOption() {
        // One call that sets every option, so the assertions below show how the options combine in
        // a single config.
        val c = build(ConfigOptions(
            selectedNodeTag = "jp", region = regionRoutingFor("US"),
            customRules = listOf(CustomRule(Kind.GEO, "Netflix", Policy.PROXY)),
            localRuleSets = mapOf("geoip-us" to "/r/us.srs"), urlTestUrl = "https://t.example/204",
            dns = DnsSettings(foreignPreset = ForeignDNS.GOOGLE).toDnsOptions(null),
            tunStack = SingBoxConfigParser.TunStack.GVISOR, urlTestToleranceMs = 80, multiplexEnabled = true,
            frontProxy = FrontProxy.parse("socks5://u:p@fp.example:1080", true)!!,
            lanSharePort = 7891, probePort = 9090, probeUser = "pu", probePassword = "pp", logLevel = "warn",
        ))
        val obs = c["outbounds"].list()
        // The selected node becomes the selector's `default`.
        assertEquals("jp", obs.tag("节点选择").s("default"))
        assertEquals(j("""{"type":"urltest","tag":"自动选择","outbounds":["hk","jp"],"url":"https://t.example/204","tolerance":80}"""), obs.tag("自动选择"))
        // Only the leaf proxy node gains multiplex and the front-proxy detour. The direct outbound
        // at 213 is left unchanged.
        assertEquals(j("""{"type":"vless","tag":"hk","server":"h.example","server_port":443,
            "multiplex":{"enabled":true,"protocol":"h2mux","max_connections":4},"detour":"front-proxy"}"""), obs.tag("hk"))
        assertEquals(j("""{"type":"direct","tag":"direct"}"""), obs.tag("direct"))
        // The front proxy is appended as the last outbound, with the socks version and credentials
        // taken from the parsed URL.
        assertEquals(j("""{"type":"socks","tag":"front-proxy","server":"fp.example","server_port":1080,"version":"5","username":"u","password":"p"}"""), obs.last())
        val route = c["route"]!!.jsonObject
        // The custom GEO rule becomes a lowercase geosite rule placed right after sniff and
        // hijack-dns. Region US retargets the base geoip-cn direct rule to geoip-us.
        assertEquals(j("""[{"action":"sniff"},{"action":"hijack-dns"},{"rule_set":["geosite-netflix"],"outbound":"节点选择"},
            {"rule_set":["geoip-us"],"outbound":"direct"},{"rule_set":["geosite-x"],"outbound":"节点选择"}]"""), route["rules"])
        // The local rule set replaces the remote geoip entry. The custom geosite is downloaded
        // through the auto-select group.
        assertEquals(j("""[{"tag":"geoip-us","type":"local","format":"binary","path":"/r/us.srs"},{"tag":"geosite-netflix","type":"remote",
            "format":"binary","url":"$geo/sing-geosite/rule-set/geosite-netflix.srs","download_detour":"自动选择"}]"""), route["rule_set"])
        // The GOOGLE preset rewrites the remote server, a `system` local server is added, direct
        // mode resolves through it, the geosite-cn DNS rule is dropped for region US, and
        // ipv4_only is set.
        assertEquals(j("""{"servers":[{"tag":"remote","type":"udp","server":"8.8.8.8","detour":"节点选择"},{"tag":"local","type":"udp","server":"223.5.5.5"},
            {"tag":"system","type":"local"}],"rules":[{"clash_mode":"direct","server":"system"},{"clash_mode":"global","server":"remote"}],
            "strategy":"ipv4_only"}"""), c["dns"])
        // The tun inbound loses its IPv6 address and gets the gvisor stack. The base mixed inbound
        // is replaced by LAN-share on all interfaces and an authenticated probe on loopback.
        assertEquals(j("""[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30"],"stack":"gvisor"},
            {"type":"mixed","tag":"share-in","listen":"0.0.0.0","listen_port":7891},
            {"type":"mixed","tag":"probe-in","listen":"127.0.0.1","listen_port":9090,"users":[{"username":"pu","password":"pp"}]}]"""), c["inbounds"])
        // logLevel enables logging with timestamps.
        assertEquals(j("""{"disabled":false,"level":"warn","timestamp":true}"""), c["log"])
    }

    @Test
    fun dnsForceThenCustomThenPreset() {
        // Settings with a custom foreign server and DoH forced on, used to show which source wins.
        val s = DnsSettings(foreignCustom = "tls://9.9.9.9", allDohEnabled = true, allDohServer = " https://doh.example/q ")
        // An operator-supplied DoH URL takes precedence over the user's own server.
        assertEquals("https://op.example", s.toDnsOptions("https://op.example").forceDoh)
        // A blank override falls back to the user's server, trimmed.
        assertEquals("https://doh.example/q", s.toDnsOptions(" ").forceDoh)
        // Forced DoH with a blank server is off.
        assertNull(s.copy(allDohServer = "  ").toDnsOptions(null).forceDoh)
        // CUSTOM domestic mode with a blank address, and TEMPLATE with no template passed (236),
        // both give no domestic server.
        assertNull(s.copy(domesticMode = DomesticMode.CUSTOM, domesticCustom = " ").toDnsOptions(null).domestic)
        assertNull(s.copy(domesticMode = DomesticMode.TEMPLATE).toDnsOptions(null).domestic)

        // Under forced DoH every DNS server is replaced: the URL is split into host and path and
        // goes out through the selector. A fixed UDP bootstrap is added, every rule and `final`
        // point to force-doh, and ipv4_only is set even though ipv6Enabled is true.
        val forced = build(ConfigOptions(dns = s.toDnsOptions(null), ipv6Enabled = true))
        assertEquals(j("""{"servers":[{"type":"https","server":"doh.example","path":"/q","tag":"force-doh","detour":"节点选择"},
            {"tag":"force-bootstrap","type":"udp","server":"223.5.5.5"}],"rules":[{"clash_mode":"direct","server":"force-doh"},
            {"clash_mode":"global","server":"force-doh"}],"final":"force-doh","strategy":"ipv4_only"}"""), forced["dns"])
        // The route's default domain resolver is the bootstrap, not the DoH server itself.
        assertEquals(j("""{"server":"force-bootstrap"}"""), forced["route"]!!.jsonObject["default_domain_resolver"])

        val custom = build(ConfigOptions(ipv6Enabled = true, dns = DnsSettings(foreignCustom = "tls://dns.example:853",
            domesticMode = DomesticMode.CUSTOM, domesticCustom = "https://d.example").toDnsOptions(null)))
        assertEquals(j("""{"servers":[{"server":"dns.example","server_port":853,"type":"tls","tag":"remote","detour":"节点选择","domain_resolver":"system"},
            {"tag":"local","type":"udp","server":"223.5.5.5"},{"tag":"system","type":"local"},
            {"server":"d.example","type":"https","path":"/dns-query","tag":"domestic-custom","domain_resolver":"system"}],
            "rules":[{"clash_mode":"direct","server":"domestic-custom"},{"clash_mode":"global","server":"remote"},
            {"rule_set":"geosite-cn","server":"domestic-custom"}]}"""), custom["dns"])

        // Positional arguments: foreign preset, a blank foreign custom that does not override the
        // preset, and domestic mode. Only the remote server changes, and the rules stay as in
        // `base`.
        val preset = build(ConfigOptions(ipv6Enabled = true, dns = DnsSettings(ForeignDNS.QUAD9, " ",
            DomesticMode.TEMPLATE).toDnsOptions(null)))["dns"]!!.jsonObject
        assertEquals("9.9.9.9", preset["servers"].list().tag("remote").s("server"))
        assertEquals(j(base).jsonObject["dns"]!!.jsonObject["rules"], preset["rules"])
    }

    @Test
    fun dnsSettingsStoreRoundTripsAndMigratesOnce() {
        val kv = InMemoryKeyValueStore()
        // Positional arguments in declaration order. Every field is set to a non-default value, so
        // the round trip below checks all of them.
        val s = DnsSettings(ForeignDNS.QUAD9, "x", DomesticMode.CUSTOM, "1.2.3.4", true, "doh")
        DnsSettingsStore(kv).save(s)
        assertEquals(s, DnsSettingsStore(kv).load())
        // An unknown preset name falls back to CLOUDFLARE, and "yes" is not read as true (265).
        kv.putString("anynetgo.dns.foreign", "NOPE")
        kv.putString("anynetgo.dns.allDoHEnabled", "yes")
        DnsSettingsStore(kv).load().let { assertEquals(ForeignDNS.CLOUDFLARE, it.foreignPreset); assertFalse(it.allDohEnabled) }

        // The store is given TEMPLATE as its migration target. Its first load returns TEMPLATE
        // whether or not SYSTEM was saved beforehand, and a save after that load is honoured, so
        // the migration happens only once.
        for (storedFirst in listOf(false, true)) {
            val m = DnsSettingsStore(InMemoryKeyValueStore(), DomesticMode.TEMPLATE)
            if (storedFirst) m.save(DnsSettings(domesticMode = DomesticMode.SYSTEM))
            assertEquals(DomesticMode.TEMPLATE, m.load().domesticMode)
            m.save(DnsSettings(domesticMode = DomesticMode.SYSTEM))
            assertEquals(DomesticMode.SYSTEM, m.load().domesticMode)
        }
    }

    @Test
    fun regionRetargetsDirectRulesAndCustomRulesSlotInAfterPlumbing() {
        // The port list "80,x,443" keeps 80 and 443, "abc" has no valid port and is dropped,
        // domain suffixes are trimmed with blanks removed, REJECT becomes a reject action,
        // "GeoIP-CN" is lowercased, and the blank DOMAIN rule is dropped.
        val c = build(ConfigOptions(ipv6Enabled = true, region = regionRoutingFor("CN"), customRules = listOf(
            CustomRule(Kind.PORT, "80,x,443", Policy.DIRECT), CustomRule(Kind.PORT, "abc", Policy.PROXY),
            CustomRule(Kind.DOMAIN_SUFFIX, " a.com, ,b.com ", Policy.REJECT), CustomRule(Kind.GEO, "GeoIP-CN", Policy.DIRECT),
            CustomRule(Kind.DOMAIN, "  ", Policy.PROXY),
        ), localRuleSets = mapOf("geosite-cn" to "/l/cn.srs")))
        val route = c["route"]!!.jsonObject
        // Custom rules come after sniff and hijack-dns. Region CN keeps the base direct rule and
        // adds a direct rule for geosite-cn plus geoip-cn ahead of the proxy rule.
        assertEquals(j("""[{"action":"sniff"},{"action":"hijack-dns"},{"port":[80,443],"outbound":"direct"},
            {"domain_suffix":["a.com","b.com"],"action":"reject"},{"rule_set":["geoip-cn"],"outbound":"direct"},
            {"rule_set":["geosite-cn","geoip-cn"],"outbound":"direct"},{"rule_set":["geosite-x"],"outbound":"节点选择"}]"""), route["rules"])
        // geosite-cn becomes local from the given path, and geoip-cn's placeholder URL is replaced
        // by the generated sing-geoip URL.
        assertEquals(j("""[{"tag":"geosite-cn","type":"local","format":"binary","path":"/l/cn.srs"},{"tag":"geoip-cn","type":"remote",
            "format":"binary","url":"$geo/sing-geoip/rule-set/geoip-cn.srs","download_detour":"自动选择"}]"""), route["rule_set"])
        // Under region CN the geosite-cn DNS rule is kept.
        assertEquals("geosite-cn", c["dns"]!!.jsonObject["rules"].list()[2].s("rule_set"))
    }

    @Test
    fun systemProxyAndInboundGuards() {
        // With systemProxyPort set, only a loopback proxy inbound remains. Port 70000 is out of
        // range and the probe port collides with 7890, so neither is added. A blank front-proxy
        // server leaves the outbounds unchanged (300).
        val c = build(ConfigOptions(ipv6Enabled = true, systemProxyPort = 7890, lanSharePort = 70000, probePort = 7890,
            probeUser = "u", probePassword = "p", frontProxy = FrontProxy(enabled = true, server = " ")))
        assertEquals(j("""[{"type":"mixed","tag":"proxy-in","listen":"127.0.0.1","listen_port":7890}]"""), c["inbounds"])
        // With ipv6Enabled there is no DNS strategy, and with no logLevel logging is disabled
        // (299).
        assertNull(c["dns"]!!.jsonObject["strategy"])
        assertEquals(j("""{"disabled":true}"""), c["log"])
        assertEquals(j(base).jsonObject["outbounds"], c["outbounds"])
    }

    @Test
    fun frontProxyParseAndHttpWithoutUser() {
        // https maps to HTTP, the brackets around the IPv6 host are removed, the password keeps
        // every colon after the first, and the surrounding spaces are ignored.
        assertEquals(FrontProxy(true, FrontProxy.ProxyType.HTTP, "::1", 8080, "user", "pa:ss"),
            FrontProxy.parse(" https://user:pa:ss@[::1]:8080 ", true))
        // The enabled flag is taken from the argument, and no credentials appear when the URL has
        // none.
        assertEquals(FrontProxy(false, FrontProxy.ProxyType.SOCKS, "fp.example", 1080), FrontProxy.parse("socks5://fp.example:1080", false))
        // A missing scheme, a missing port or an oversized port each make parse return null.
        for (bad in listOf("fp.example:1080", "socks5://fp.example", "socks5://fp.example:99999999999")) assertNull(FrontProxy.parse(bad, true), bad)

        // A blank username means no credentials are written, the password included.
        val obs = build(ConfigOptions(frontProxy = FrontProxy(true, FrontProxy.ProxyType.HTTP, "fp.example", 3128, " ", "p")))["outbounds"].list()
        assertEquals(j("""{"type":"http","tag":"front-proxy","server":"fp.example","server_port":3128}"""), obs.last())
        // Only leaf proxy nodes get the detour. Groups and direct do not.
        assertEquals(listOf("hk", "jp"), obs.filter { it.s("detour") == "front-proxy" }.map { it.s("tag") })
    }

    @Test
    fun regionCatalogFollowsLanguage() {
        // Locale default and the catalog language are global, so both are restored in the finally
        // block.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRANCE)
            // "en" forces English names, while "system" follows the default locale, giving the
            // French name (323).
            RegionCatalog.setLanguage("en")
            assertEquals("Japan", RegionCatalog.name("jp"))
            RegionCatalog.setLanguage("system")
            assertEquals("Japon", RegionCatalog.name("jp"))
            // An unknown code comes back uppercased instead of as null.
            assertEquals("QQ", RegionCatalog.name("qq"))
            // The region is taken from the locale's country, lowercased. ROOT has no country and
            // falls back to "cn" (327).
            assertEquals("fr", RegionCatalog.detectRegionCode())
            Locale.setDefault(Locale.ROOT)
            assertEquals("cn", RegionCatalog.detectRegionCode())
            assertTrue(RegionCatalog.allCountryCodes().let { "us" in it && it.all { c -> c == c.lowercase() } })
        } finally {
            Locale.setDefault(saved)
            RegionCatalog.setLanguage(null)
        }
    }

    @Test
    fun currentLanAddressIsAPrivateV4OfAnUpInterface() {
        // Depends on the host: collects the IPv4 addresses of up, non-loopback interfaces. A null
        // result is accepted only when none of them is site-local, and otherwise the result must
        // be one of them.
        val v4 = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
        val lan = currentLanAddress()
        if (lan == null) assertTrue(v4.none { it.isSiteLocalAddress })
        else assertTrue(v4.any { it.hostAddress == lan.ip })
    }
}
