package win.nextbit.anynetgo.shared.config

/**
 * Applies every user-driven customisation to the sing-box JSON in one pass:
 * node selection, region routing, custom rules, local rule-sets, urltest URL,
 * DNS, TUN stack, IPv6, inbound sanitising, system proxy, urltest tolerance,
 * multiplex, front proxy, LAN share, probe inbound and log level.
 * Each sub-transform lives in [SingBoxConfigParser]; this layer only decides
 * which to call and in what order.
 *
 * DNS is left untouched when [ConfigOptions.dns] is `null`.
 */
object ConfigBuilder {

    fun build(baseConfig: String, options: ConfigOptions): String {
        var c = baseConfig
        c = SingBoxConfigParser.selectNode(c, options.selectedNodeTag)

        // With no region given, region routing is skipped entirely rather than reset.
        options.region?.let { c = SingBoxConfigParser.applyRegion(c, it) }
        c = SingBoxConfigParser.applyCustomRules(c, options.customRules)
        c = SingBoxConfigParser.localizeRuleSets(c, options.localRuleSets)
        c = SingBoxConfigParser.setUrlTestUrl(c, options.urlTestUrl)

        options.dns?.let { c = applyDns(c, it) }

        c = SingBoxConfigParser.setTunStack(c, options.tunStack)
        c = SingBoxConfigParser.setIpv6Enabled(c, options.ipv6Enabled)
        c = SingBoxConfigParser.sanitizeInbounds(c)
        c = SingBoxConfigParser.applySystemProxy(c, options.systemProxyPort)
        c = SingBoxConfigParser.setUrlTestTolerance(c, options.urlTestToleranceMs)
        c = SingBoxConfigParser.setMultiplex(c, options.multiplexEnabled)
        c = SingBoxConfigParser.applyFrontProxy(c, options.frontProxy)
        c = SingBoxConfigParser.addLanShare(c, options.lanSharePort)
        c = SingBoxConfigParser.addProbeInbound(
            c, options.probePort, options.probeUser, options.probePassword,
        )
        c = SingBoxConfigParser.setLogConfig(c, options.logLevel)

        return c
    }

    private fun applyDns(json: String, dns: DnsOptions): String {
        val forced = dns.forceDoh?.trimSwiftSpaces()
        // A non-empty forced DoH address (after trimming) overrides all other DNS settings here:
        // the foreign preset, foreign custom and domestic settings are skipped.
        if (!forced.isNullOrEmpty()) {
            return SingBoxConfigParser.forceDoh(json, forced)
        }

        // An empty or whitespace-only foreignCustom counts as "not supplied",
        // so the selected preset is used instead.
        val customTrimmed = dns.foreignCustom.trimSwiftSpaces()
        // Here forceDoh is null, empty or whitespace-only.
        var c = if (customTrimmed.isEmpty()) {
            SingBoxConfigParser.setForeignDnsPreset(json, dns.foreignPreset)
        } else {
            SingBoxConfigParser.setForeignCustomDns(json, dns.foreignCustom)
        }
        // Domestic DNS is changed only when supplied and no DoH address is forced; null leaves the
        // existing domestic entry as it is.
        dns.domestic?.let { c = SingBoxConfigParser.setDomesticDns(c, it) }
        return c
    }
}
