/*
 * Reads a JSON proxy-core config held as a string and rewrites it. Node and group tags are pulled
 * from endpoints and outbounds, and a set of independent rewrite functions each patch one section
 * (outbounds, inbounds, route, dns or log) and return new JSON. Most rewrites follow one path:
 * parse with JsonTree into nested maps and lists, edit them in place, write the edited section
 * back into the root, then serialize. If parsing fails, a section is missing, nothing changes or
 * serialization yields null, the input string is returned unchanged. No state is kept between
 * calls, so callers chain rewrites by passing each result to the next, and order matters where two
 * touch the same section. For example, sanitizeInbounds drops the mixed inbounds that addLanShare
 * or addProbeInbound add.
 */
package win.nextbit.anynetgo.shared.config

/** sing-box 配置解析 / 覆写。 */
object SingBoxConfigParser {

    /**
     * Outbound types treated as built-in rather than real proxy nodes. parseNodes skips them and
     * applyFrontProxy gives them no detour. Matching is exact and case-sensitive.
     */
    private val nonNodeTypes = setOf("direct", "block", "dns", "selector", "urltest")

    // ---------- 节点解析 ----------

    /** 解析 endpoints + outbounds, 排除内置出站(仅保留真实代理节点)。 */
    fun nodes(configJson: String): List<SingBoxNode> {
        val root = JsonTree.parseObject(configJson) ?: return emptyList()
        // Endpoint nodes come first, then outbound nodes, each in config order. A null array adds
        // nothing, and a tag appearing in both arrays yields two nodes.
        return parseNodes(root["endpoints"].asObjectArray()) + parseNodes(root["outbounds"].asObjectArray())
    }

    /** 首个 urltest 组的标签。 */
    fun autoGroupTag(configJson: String): String? {
        val root = JsonTree.parseObject(configJson) ?: return null
        // Only the first urltest outbound in array order counts. The result is null when there is
        // none or it has no text tag.
        return root["outbounds"].asObjectArray()
            ?.firstOrNull { it["type"].asText() == "urltest" }
            ?.get("tag")?.asText()
    }

    /** 所有 selector / urltest 组标签。 */
    fun groupTags(configJson: String): List<String> {
        val root = JsonTree.parseObject(configJson) ?: return emptyList()
        // Keeps config order. Outbounds with no type, and groups with no tag, are dropped.
        return root["outbounds"].asObjectArray()?.mapNotNull { ob ->
            val type = ob["type"].asText() ?: return@mapNotNull null
            if (type == "selector" || type == "urltest") ob["tag"].asText() else null
        } ?: emptyList()
    }

    /** 成员中包含节点 `tag` 的 selector 组标签。 */
    fun selectorGroups(configJson: String, tag: String): List<String> {
        val root = JsonTree.parseObject(configJson) ?: return emptyList()
        // The member tag must match exactly. urltest groups are not considered even when they list
        // the node.
        return root["outbounds"].asObjectArray()?.mapNotNull { ob ->
            if (ob["type"].asText() != "selector") return@mapNotNull null
            val group = ob["tag"].asText() ?: return@mapNotNull null
            val members = ob["outbounds"].asStringArray() ?: return@mapNotNull null
            if (tag in members) group else null
        } ?: emptyList()
    }

    // ---------- 选择覆写 ----------

    /** 把用户选定的节点写成其所属 `selector` 组的默认项(缺省原样)。 */
    fun selectNode(json: String, tag: String?): String {
        // A null or empty tag means no selection, so the config passes through untouched.
        if (tag.isNullOrEmpty()) return json
        val root = JsonTree.parseObject(json) ?: return json
        val outbounds = root["outbounds"].asObjectArray() ?: return json
        var changed = false
        // Every selector that lists the tag gets it as its default, so a node in several selectors
        // becomes the default of all of them. Selectors that do not list it keep their current
        // default.
        for (ob in outbounds) {
            if (ob["type"].asText() != "selector") continue
            if (ob["outbounds"].asStringArray()?.contains(tag) == true) {
                ob["default"] = tag
                changed = true
            }
        }
        // Skipping serialization when nothing matched hands back the caller's exact string rather
        // than a reformatted copy.
        if (!changed) return json
        root["outbounds"] = outbounds
        // A null from serialize falls back to the original JSON, discarding all edits. The other
        // rewrites end the same way.
        return JsonTree.serialize(root) ?: json
    }

    /** 把路由直连规则 + DNS rule-set 重定向到所选分区，并重建远程 rule_set 条目。 */
    fun applyRegion(json: String, region: RegionRouting): String {
        // Without a route object nothing is rewritten, not even the DNS rules further down.
        val root = JsonTree.parseObject(json) ?: return json
        val route = root["route"].asObject() ?: return json
        val rules = route["rules"].asObjectArray()
        if (rules != null) {
            for (rule in rules) {
                // Only direct rules that already reference a rule set are repointed. Their whole
                // rule_set value is replaced by the region's route tags, not merged with it.
                if (rule["outbound"].asText() == "direct" && rule["rule_set"] != null) {
                    rule["rule_set"] = region.routeRuleSets
                }
            }
            route["rules"] = rules
        }
        // route.rule_set is rebuilt from scratch as remote definitions for allTags. Any previously
        // defined rule set, including local ones written by localizeRuleSets, is dropped, so
        // localizeRuleSets has to run after this for its entries to survive.
        route["rule_set"] = region.allTags.map { remoteRuleSetDef(it) }
        root["route"] = route

        // 当前分区没有 dnsRuleSet 时,丢弃带 rule_set 的 DNS 规则(不能指向不存在的 tag)。
        val dns = root["dns"].asObject()
        val dnsRules = dns?.get("rules").asObjectArray()
        if (dns != null && dnsRules != null) {
            // Rules without rule_set pass through unchanged. Rules with one get the region's
            // single DNS rule set, or are removed when dnsRuleSet is null. For example, three
            // rules of which one has rule_set become two rules.
            val rewritten = dnsRules.mapNotNull { rule ->
                if (rule["rule_set"] == null) rule
                else region.dnsRuleSet?.let { rule["rule_set"] = it; rule } // null → drop
            }
            dns["rules"] = rewritten
            root["dns"] = dns
        }
        return JsonTree.serialize(root) ?: json
    }

    private fun remoteRuleSetDef(tag: String): MutableMap<String, Any?> {
        // The URL base is chosen by prefix: tags starting with geosite use the geosite base, and
        // every other tag, geoip ones included, uses the geoip base. The file name is the tag plus
        // .srs.
        val base = if (tag.startsWith("geosite"))
            "https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set"
        else
            "https://raw.githubusercontent.com/SagerNet/sing-geoip/rule-set"
        // download_detour is a fixed tag literal, not derived from the groups actually present in
        // the config.
        return linkedMapOf(
            "tag" to tag,
            "type" to "remote",
            "format" to "binary",
            "url" to "$base/$tag.srs",
            "download_detour" to "自动选择",
        )
    }

    /** 把 route.rule_set 里有本地路径的条目改写成 `local` 型(指向本地 .srs)。 */
    fun localizeRuleSets(json: String, localRuleSets: Map<String, String>): String {
        // localRuleSets maps a rule-set tag to a local file path. An empty map skips parsing
        // entirely.
        if (localRuleSets.isEmpty()) return json
        val root = JsonTree.parseObject(json) ?: return json
        val route = root["route"].asObject() ?: return json
        val sets = route["rule_set"].asObjectArray() ?: return json
        var changed = false
        for (i in sets.indices) {
            val tag = sets[i]["tag"].asText() ?: continue
            val path = localRuleSets[tag] ?: continue
            // The existing format is carried over as-is, or binary when absent. The url,
            // download_detour and any other keys of the remote entry are dropped.
            val format = sets[i]["format"] ?: "binary"
            // Replaced by index because the entry is swapped for a new map rather than edited in
            // place.
            sets[i] = linkedMapOf<String, Any?>(
                "tag" to tag,
                "type" to "local",
                "format" to format,
                "path" to path,
            )
            changed = true
        }
        if (!changed) return json
        route["rule_set"] = sets
        root["route"] = route
        return JsonTree.serialize(root) ?: json
    }

    /** 把自定义规则插到路由规则(sniff/hijack-dns/resolve 之后); GEO 规则同时补齐远程 rule-set 定义。 */
    fun applyCustomRules(json: String, rules: List<CustomRule>): String {
        // Rules whose value is blank after trimming are ignored before any parsing.
        val valid = rules.filter { it.value.trimSwiftSpaces().isNotEmpty() }
        if (valid.isEmpty()) return json
        val root = JsonTree.parseObject(json) ?: return json
        val route = root["route"].asObject() ?: return json
        // Computed once, so every PROXY rule in this call targets the same outbound.
        val proxyTag = primaryProxyTag(root)
        val built = ArrayList<MutableMap<String, Any?>>()
        val geoTags = ArrayList<String>()
        for (rule in valid) {
            // ruleDict returns null when no usable item remains, for example a PORT rule with no
            // numeric entry. Such rules are skipped silently.
            val (dict, geoTag) = ruleDict(rule, proxyTag) ?: continue
            built.add(dict)
            geoTags.addAll(geoTag)
        }
        // If every rule was rejected, the input is returned unchanged.
        if (built.isEmpty()) return json

        val rulesArray = route["rules"].asObjectArray() ?: mutableListOf()
        val plumbing = setOf("sniff", "hijack-dns", "resolve")
        // Custom rules go before the first rule whose action is not sniff, hijack-dns or resolve,
        // even if plumbing rules appear later. A rule with no action counts as non-plumbing.
        // Example: [sniff, hijack-dns, geosite rule] gives 2, so the custom rules land between
        // hijack-dns and the geosite rule.
        val idx = rulesArray.indexOfFirst { (it["action"].asText() ?: "") !in plumbing }
        // With no non-plumbing rule, including an empty rules list, the custom rules are appended
        // at the end.
        val insertAt = if (idx < 0) rulesArray.size else idx
        // built keeps the order of the input rules, so earlier custom rules come first in the
        // route.
        rulesArray.addAll(insertAt, built)
        route["rules"] = rulesArray
        if (geoTags.isNotEmpty()) {
            val sets = route["rule_set"].asObjectArray() ?: mutableListOf()
            // Tags that are already defined are not redefined. A tag repeated within geoTags is
            // added once, because the set records each tag as it is added.
            val existing = sets.mapNotNull { it["tag"].asText() }.toMutableSet()
            for (tag in geoTags) {
                if (existing.add(tag)) sets.add(remoteRuleSetDef(tag))
            }
            route["rule_set"] = sets
        }
        root["route"] = route
        return JsonTree.serialize(root) ?: json
    }

    /**
     * Returns the rule map plus the GEO tags it references (empty for non-GEO kinds), or null when
     * nothing usable remains.
     */
    private fun ruleDict(rule: CustomRule, proxyTag: String): Pair<MutableMap<String, Any?>, List<String>>? {
        // The value is a comma list. "a, ,b" becomes [a, b].
        val values = rule.value.split(",").map { it.trimSwiftSpaces() }.filter { it.isNotEmpty() }
        if (values.isEmpty()) return null
        val dict = linkedMapOf<String, Any?>()
        var geoTags = emptyList<String>()
        when (rule.kind) {
            CustomRule.Kind.PORT -> {
                // Non-numeric entries are dropped quietly. "80,x,443" gives [80, 443].
                val ports = values.mapNotNull { it.toIntOrNull() }
                if (ports.isEmpty()) return null
                dict["port"] = ports
            }
            CustomRule.Kind.GEO -> {
                val tags = values.map { normalizeGeoTag(it) }
                dict["rule_set"] = tags
                geoTags = tags
            }
            else -> dict[rule.kind.ruleKey] = values
        }
        // PROXY and DIRECT set an outbound target. REJECT sets action reject and writes no
        // outbound.
        when (rule.policy) {
            CustomRule.Policy.PROXY -> dict["outbound"] = proxyTag
            CustomRule.Policy.DIRECT -> dict["outbound"] = "direct"
            CustomRule.Policy.REJECT -> dict["action"] = "reject"
        }
        return dict to geoTags
    }

    /**
     * Lowercases the value and adds the geosite- prefix unless one of the two known prefixes is
     * already there. "CN" becomes "geosite-cn", while "geoip-cn" stays as it is.
     */
    private fun normalizeGeoTag(value: String): String {
        val v = value.lowercase()
        return if (v.startsWith("geosite-") || v.startsWith("geoip-")) v else "geosite-$v"
    }

    /**
     * Prefers a non-empty route.final, then the first selector outbound's tag, then a fixed
     * literal tag.
     */
    private fun primaryProxyTag(root: Map<String, Any?>): String {
        root["route"].asObject()?.get("final").asText()?.takeIf { it.isNotEmpty() }?.let { return it }
        root["outbounds"].asObjectArray()
            ?.firstOrNull { it["type"].asText() == "selector" }?.get("tag").asText()?.let { return it }
        return "节点选择"
    }

    /**
     * 把每个真实出站(非内置类型)接到前置代理之后：逐出站写入 `detour`，
     * 并追加 `front-proxy` 出站。未启用时原样返回。
     */
    fun applyFrontProxy(json: String, frontProxy: FrontProxy): String {
        // isActive needs enabled, a non-blank server and a positive port.
        if (!frontProxy.isActive) return json
        val root = JsonTree.parseObject(json) ?: return json
        val outbounds = root["outbounds"].asObjectArray() ?: return json
        var changed = false
        for (ob in outbounds) {
            // Outbounds without a type are left alone.
            val type = ob["type"].asText() ?: continue
            // Every non-built-in outbound gets the detour, overwriting any existing one. selector
            // and urltest groups are exempt.
            if (type !in nonNodeTypes) {
                ob["detour"] = "front-proxy"
                changed = true
            }
        }
        // With no real node present, the front-proxy outbound is not added.
        if (!changed) return json
        // Its tag must equal the detour string written above for the outbounds to chain to it.
        val server = linkedMapOf<String, Any?>(
            "type" to frontProxy.type.rawValue,
            "tag" to "front-proxy",
            "server" to frontProxy.server,
            "server_port" to frontProxy.port,
        )
        // SOCKS outbounds are pinned to version 5.
        if (frontProxy.type == FrontProxy.ProxyType.SOCKS) server["version"] = "5"
        // Credentials are written only for a non-blank user. The password is taken untrimmed and
        // may be empty.
        val user = frontProxy.username.trimSwiftSpaces()
        if (user.isNotEmpty()) {
            server["username"] = user
            server["password"] = frontProxy.password
        }
        outbounds.add(server)
        root["outbounds"] = outbounds
        return JsonTree.serialize(root) ?: json
    }

    /**
     * 设置 TUN 栈(gvisor/system/mixed)。改写每个 `type == "tun"` inbound 的 `stack`;
     * 缺失时插入。无 tun inbound 时原样返回。
     */
    fun setTunStack(json: String, stack: TunStack): String {
        // Every tun inbound is overwritten, whether or not it already had a stack.
        val root = JsonTree.parseObject(json) ?: return json
        val inbounds = root["inbounds"].asObjectArray() ?: return json
        var changed = false
        for (inbound in inbounds) {
            if (inbound["type"].asText() == "tun") {
                inbound["stack"] = stack.rawValue
                changed = true
            }
        }
        if (!changed) return json
        root["inbounds"] = inbounds
        return JsonTree.serialize(root) ?: json
    }

    /**
     * IPv6 开关：关闭时从 tun inbound 剥离 IPv6 地址并把 DNS strategy 强制为 ipv4_only。
     * 开启时原样返回。
     */
    fun setIpv6Enabled(json: String, enabled: Boolean): String {
        // Enabling only skips the rewrite. It never restores addresses or resets the strategy.
        if (enabled) return json
        val root = JsonTree.parseObject(json) ?: return json
        var changed = false
        // 1) 剥离 tun inbound 的 IPv6 地址（保留至少一个 IPv4）。
        val inbounds = root["inbounds"].asObjectArray()
        if (inbounds != null) {
            for (inbound in inbounds) {
                if (inbound["type"].asText() != "tun") continue
                val list = inbound["address"].asStringArray() ?: continue
                // Any entry containing a colon is treated as IPv6.
                val filtered = list.filterNot { it.contains(':') }
                // A list holding only IPv6 entries is left untouched so the inbound keeps an
                // address. A list with no IPv6 entry does not count as a change.
                if (filtered.size != list.size && filtered.isNotEmpty()) {
                    inbound["address"] = filtered
                    changed = true
                }
            }
            if (changed) root["inbounds"] = inbounds
        }
        // 2) DNS strategy 强制 ipv4_only（避免解析出 AAAA）。
        val dns = root["dns"].asObject()
        if (dns != null) {
            // Counts as a change only when strategy differs. A config with no dns section skips
            // this step.
            if (dns["strategy"].asText() != "ipv4_only") {
                dns["strategy"] = "ipv4_only"
                root["dns"] = dns
                changed = true
            }
        }
        // changed covers both steps, so a config that is already IPv4-only returns the original
        // string.
        if (!changed) return json
        return JsonTree.serialize(root) ?: json
    }

    /**
     * 覆写 `log` 段。
     * [level] 为 null 表示关闭日志（disabled），否则按给定级别启用。
     */
    fun setLogConfig(json: String, level: String?): String {
        val root = JsonTree.parseObject(json) ?: return json
        // The log section is replaced whole, dropping any other keys it had.
        root["log"] = if (level == null) linkedMapOf("disabled" to true)
                      else linkedMapOf("disabled" to false, "level" to level, "timestamp" to true)
        return JsonTree.serialize(root) ?: json
    }

    /** 改写每个 `urltest` 组的 `tolerance`(毫秒; 不大于 0 时不覆盖)。 */
    fun setUrlTestTolerance(json: String, ms: Int): String {
        // Zero or a negative value keeps the config's own tolerance.
        if (ms <= 0) return json
        val root = JsonTree.parseObject(json) ?: return json
        val outbounds = root["outbounds"].asObjectArray() ?: return json
        var changed = false
        for (ob in outbounds) {
            if (ob["type"].asText() == "urltest") {
                // Every urltest group gets the same value. No upper bound is enforced.
                ob["tolerance"] = ms
                changed = true
            }
        }
        if (!changed) return json
        root["outbounds"] = outbounds
        return JsonTree.serialize(root) ?: json
    }

    /** 把测速 `url` 写入每个 `urltest` 组; url 为空时原样返回。 */
    fun setUrlTestUrl(json: String, url: String): String {
        // Only emptiness is checked. The URL itself is not validated.
        if (url.isEmpty()) return json
        val root = JsonTree.parseObject(json) ?: return json
        val outbounds = root["outbounds"].asObjectArray() ?: return json
        var changed = false
        for (ob in outbounds) {
            if (ob["type"].asText() == "urltest") {
                ob["url"] = url
                changed = true
            }
        }
        if (!changed) return json
        root["outbounds"] = outbounds
        return JsonTree.serialize(root) ?: json
    }

    /** 可启用多路复用的出站类型。 */
    private val multiplexableTypes = setOf("vmess", "vless", "trojan", "shadowsocks")

    /** 对上述类型的出站启用多路复用（h2mux, max_connections=4）；未启用时原样返回。 */
    fun setMultiplex(json: String, enabled: Boolean): String {
        // Disabling leaves existing multiplex blocks in place rather than stripping them.
        if (!enabled) return json
        val root = JsonTree.parseObject(json) ?: return json
        val outbounds = root["outbounds"].asObjectArray() ?: return json
        var changed = false
        for (ob in outbounds) {
            // A missing type becomes empty and so never matches.
            val type = ob["type"].asText() ?: ""
            if (type in multiplexableTypes) {
                // Replaces any existing multiplex map wholesale, so per-outbound multiplex
                // settings are lost.
                ob["multiplex"] = linkedMapOf<String, Any?>(
                    "enabled" to true,
                    "protocol" to "h2mux",
                    "max_connections" to 4,
                )
                changed = true
            }
        }
        if (!changed) return json
        root["outbounds"] = outbounds
        return JsonTree.serialize(root) ?: json
    }

    /**
     * 注入局域网共享 inbound：`mixed`（HTTP+SOCKS5 同端口），`0.0.0.0` 监听 + `port` 端口，tag 固定 `share-in`。
     * 已存在 `share-in` 则幂等跳过；port 不合法原样返回。
     */
    fun addLanShare(json: String, port: Int): String {
        // The range check is inclusive: 1 and 65535 pass, 0 and 65536 do not.
        if (port !in 1..65535) return json
        val root = JsonTree.parseObject(json) ?: return json
        // A config without inbounds gets a new list holding only the share inbound.
        val inbounds = root["inbounds"].asObjectArray() ?: mutableListOf()
        // Idempotent by tag only. Port clashes are not checked, unlike in addProbeInbound.
        if (inbounds.any { it["tag"].asText() == "share-in" }) return json
        inbounds.add(
            linkedMapOf<String, Any?>(
                "type" to "mixed",
                "tag" to "share-in",
                "listen" to "0.0.0.0",
                "listen_port" to port,
            ),
        )
        root["inbounds"] = inbounds
        return JsonTree.serialize(root) ?: json
    }

    /**
     * 注入测速专用 probe inbound：`mixed`（HTTP+SOCKS5 同端口），`127.0.0.1` + [port]，tag `probe-in`，
     * 带 [user]/[password] 认证。
     * 已存在 `probe-in` 或 [port] 已被其它 inbound 使用则原样返回；凭据为空/端口非法原样返回。配合 [removeProbeInbound] 用。
     */
    fun addProbeInbound(json: String, port: Int, user: String, password: String): String {
        // isBlank treats whitespace-only credentials as missing.
        if (port !in 1..65535 || user.isBlank() || password.isBlank()) return json
        val root = JsonTree.parseObject(json) ?: return json
        val inbounds = root["inbounds"].asObjectArray() ?: mutableListOf()
        if (inbounds.any { it["tag"].asText() == "probe-in" }) return json
        // The clash is checked against every inbound's listen_port, whatever its listen address.
        if (inbounds.any { it["listen_port"].asInt() == port }) return json
        inbounds.add(
            linkedMapOf<String, Any?>(
                "type" to "mixed",
                "tag" to "probe-in",
                "listen" to "127.0.0.1",
                "listen_port" to port,
                "users" to arrayListOf<Any?>(
                    linkedMapOf<String, Any?>("username" to user, "password" to password),
                ),
            ),
        )
        root["inbounds"] = inbounds
        return JsonTree.serialize(root) ?: json
    }

    /** 移除 tag 为 `probe-in` 的 inbound。无该入站则原样返回。 */
    fun removeProbeInbound(json: String): String {
        val root = JsonTree.parseObject(json) ?: return json
        val inbounds = root["inbounds"].asObjectArray() ?: return json
        // Removes every inbound tagged probe-in, not just the first one.
        val kept = inbounds.filterNot { it["tag"].asText() == "probe-in" }
        // Equal sizes mean nothing matched, so the original string is returned.
        if (kept.size == inbounds.size) return json
        // Wrapped in a new ArrayList so the stored value is a mutable list like the other
        // rewritten arrays.
        root["inbounds"] = ArrayList(kept)
        return JsonTree.serialize(root) ?: json
    }

    /** 只保留 type=="tun" 的入站，剔除其它 inbound。 */
    fun sanitizeInbounds(json: String): String {
        val root = JsonTree.parseObject(json) ?: return json
        val inbounds = root["inbounds"].asObjectArray() ?: return json
        // Unlike most rewrites, this reserializes whenever inbounds exist, even when every inbound
        // is already tun.
        val tuns = inbounds.filter { it["type"].asText() == "tun" }
        root["inbounds"] = ArrayList(tuns)
        return JsonTree.serialize(root) ?: json
    }

    /**
     * 把当前 config 的入口切到系统代理模式：
     * 剔除所有 `type=="tun"` 的 inbound，若无 `proxy-in` 则追加一个 `mixed` 入口，`127.0.0.1` + [port] 端口，tag `proxy-in`。
     * port 非法则原样返回。
     */
    fun applySystemProxy(json: String, port: Int): String {
        if (port !in 1..65535) return json
        val root = JsonTree.parseObject(json) ?: return json
        val inbounds = root["inbounds"].asObjectArray() ?: mutableListOf()
        // 先剔除 TUN（系统代理不需要 VPN 接管）。
        val kept = ArrayList(inbounds.filter { it["type"].asText() != "tun" })
        if (kept.none { it["tag"].asText() == "proxy-in" }) {
            kept.add(
                linkedMapOf<String, Any?>(
                    "type" to "mixed",
                    "tag" to "proxy-in",
                    "listen" to "127.0.0.1",
                    "listen_port" to port,
                ),
            )
        }
        root["inbounds"] = kept
        return JsonTree.serialize(root) ?: json
    }

    // ---------- DNS ----------

    /** 切换境外上游: 改写 `clash_mode=global` 规则所指 DNS 服务器的地址。 */
    fun setForeignDnsPreset(json: String, foreignDNS: ForeignDNS): String = mutateDns(json) { dns ->
        val tag = foreignServerTag(dns)
        // The target is the server named by the global clash_mode rule, with foreignServerTag's
        // fallbacks. Every server with that tag has only its server field replaced, keeping its
        // type, port and detour.
        val servers = dns["servers"].asObjectArray() ?: return@mutateDns false
        var changed = false
        for (server in servers) {
            if (server["tag"].asText() == tag) {
                server["server"] = foreignDNS.address
                changed = true
            }
        }
        // Returning false makes mutateDns hand back the original JSON.
        if (!changed) return@mutateDns false
        dns["servers"] = servers
        true
    }

    /** 把境外上游改写成自定义 DNS(无 scheme 按 DoH)；保留原 detour，域名地址需要时补 system 解析器。 */
    fun setForeignCustomDns(json: String, input: String): String {
        // Parsed before the config is touched. Blank input returns the JSON unchanged.
        val server = dnsServer(input, preferDoH = true) ?: return json
        return mutateDns(json) { dns ->
            val tag = foreignServerTag(dns)
            val servers = dns["servers"].asObjectArray() ?: return@mutateDns false
            // Only the first server with the foreign tag is replaced.
            val idx = servers.indexOfFirst { it["tag"].asText() == tag }
            if (idx < 0) return@mutateDns false

            // The new server takes over the old tag so that rules pointing at that tag still reach
            // it.
            server["tag"] = tag
            // All other fields of the old entry are dropped.
            servers[idx]["detour"]?.let { server["detour"] = it } // 保留原 detour
            // needsDomainResolver is true for https, tls, quic or h3 with a non-IP host. A local
            // server tagged system is added once and named as the resolver.
            if (needsDomainResolver(server)) {
                if (servers.none { it["tag"].asText() == "system" })
                    servers.add(linkedMapOf("tag" to "system", "type" to "local"))
                server["domain_resolver"] = "system"
            }
            servers[idx] = server
            dns["servers"] = servers
            true
        }
    }

    /** 设置直连上游: 改写国内 DNS 服务器，并把 `clash_mode=direct` 与 rule_set 规则改指向它。 */
    fun setDomesticDns(json: String, domesticDNS: DomesticDNS): String = mutateDns(json) { dns ->
        val targetTag: String
        // A missing servers list starts empty so the System choice can still be added.
        val servers = dns["servers"].asObjectArray() ?: mutableListOf()
        when (domesticDNS) {
            DomesticDNS.System -> {
                targetTag = "system"
                // Reuses an existing system server rather than adding a duplicate.
                if (servers.none { it["tag"].asText() == targetTag })
                    servers.add(linkedMapOf("tag" to targetTag, "type" to "local"))
            }
            is DomesticDNS.Custom -> {
                // Blank custom input leaves the whole DNS section untouched.
                val server = dnsServer(domesticDNS.input, preferDoH = false) ?: return@mutateDns false
                targetTag = "domestic-custom"
                server["tag"] = targetTag
                if (needsDomainResolver(server)) {
                    if (servers.none { it["tag"].asText() == "system" })
                        servers.add(linkedMapOf("tag" to "system", "type" to "local"))
                    server["domain_resolver"] = "system"
                }
                // Removing the previous custom entry first keeps a single domestic-custom server
                // across repeated changes.
                servers.removeAll { it["tag"].asText() == targetTag }
                servers.add(server)
            }
        }
        dns["servers"] = servers

        val rules = dns["rules"].asObjectArray()
        if (rules != null) {
            for (rule in rules) {
                val isDirect = rule["clash_mode"].asText() == "direct"
                val isGeoRule = rule["rule_set"] != null
                // The direct-mode rule and every rule-set rule are repointed. The global rule and
                // final keep their targets.
                if (isDirect || isGeoRule) rule["server"] = targetTag
            }
            dns["rules"] = rules
        }
        true
    }

    /**
     * 强制 DoH：DNS 服务器只保留强制 DoH 上游与 IP 引导服务器，direct/global 规则与 `final` 均指向 DoH，
     * strategy 置为 ipv4_only，route 默认 domain_resolver 改用引导服务器。
     * DoH 的 detour 取自原服务器列表中首个 detour。
     */
    fun forceDoh(json: String, dohInput: String): String {
        // Parsed first. Blank input returns the JSON unchanged.
        val doh = dnsServer(dohInput, preferDoH = true) ?: return json
        val root = JsonTree.parseObject(json) ?: return json
        val dns = root["dns"].asObject() ?: return json

        // The detour is read from the old server list before that list is replaced below.
        val detour = proxyDetourTag(dns)
        doh["tag"] = "force-doh"
        doh["detour"] = detour

        // The bootstrap is a fixed UDP server given as a literal IP, so needsDomainResolver logic
        // does not apply to it.
        val bootstrap = linkedMapOf<String, Any?>(
            "tag" to "force-bootstrap", "type" to "udp", "server" to "223.5.5.5",
        )
        // All previous servers and rules are replaced by exactly these two servers and two rules.
        dns["servers"] = mutableListOf<Map<String, Any?>>(doh, bootstrap)
        dns["rules"] = mutableListOf<Map<String, Any?>>(
            linkedMapOf("clash_mode" to "direct", "server" to "force-doh"),
            linkedMapOf("clash_mode" to "global", "server" to "force-doh"),
        )
        dns["final"] = "force-doh"
        dns["strategy"] = "ipv4_only"
        root["dns"] = dns

        // A missing route section is created so the default resolver is still set.
        val route = root["route"].asObject() ?: mutableMapOf()
        // Replaces any previous default_domain_resolver with an object naming the bootstrap
        // server.
        route["default_domain_resolver"] = linkedMapOf<String, Any?>("server" to "force-bootstrap")
        root["route"] = route
        return JsonTree.serialize(root) ?: json
    }

    /** 取出 `dns` 段交给 [body] 修改；[body] 返回 false 表示未改动，原样返回。 */
    private inline fun mutateDns(json: String, body: (MutableMap<String, Any?>) -> Boolean): String {
        val root = JsonTree.parseObject(json) ?: return json
        val dns = root["dns"].asObject() ?: return json
        // body edits the dns map in place. The map is written back and serialized only when body
        // reports a change.
        if (!body(dns)) return json
        root["dns"] = dns
        return JsonTree.serialize(root) ?: json
    }

    // ---------- helpers ----------

    private fun foreignServerTag(dns: Map<String, Any?>): String {
        // First choice is the server of the first DNS rule whose clash_mode is global.
        dns["rules"].asObjectArray()?.firstOrNull { it["clash_mode"].asText() == "global" }
            ?.get("server")?.asText()?.let { return it }
        // Next is the first server that has any detour, and last the literal "remote".
        dns["servers"].asObjectArray()?.firstOrNull { it["detour"] != null }
            ?.get("tag")?.asText()?.let { return it }
        return "remote"
    }

    private fun needsDomainResolver(server: Map<String, Any?>): Boolean {
        // Only these encrypted transports are checked. udp, tcp and local servers get false.
        val type = server["type"].asText() ?: return false
        if (type !in setOf("https", "tls", "quic", "h3")) return false
        val address = server["server"].asText() ?: return false
        return !isIpLiteral(address)
    }

    private fun isIpLiteral(s: String): Boolean {
        // Any colon counts as an IPv6 literal, so "::1" is true.
        if (s.contains(":")) return true // IPv6
        val parts = s.split(".")
        return parts.size == 4 && parts.all { it.toUByteOrNull() != null }
    }

    /** 首个带 detour 的 DNS 服务器的 detour，缺省为「节点选择」。 */
    private fun proxyDetourTag(dns: Map<String, Any?>): String =
        dns["servers"].asObjectArray()?.firstNotNullOfOrNull { it["detour"].asText() } ?: "节点选择"

    /** 把输入解析成服务器对象: tcp/udp/tls/quic/h3/https，或裸地址按 UDP/DoH 默认。 */
    private fun dnsServer(input: String, preferDoH: Boolean): MutableMap<String, Any?>? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null
        // scheme://[user@]host[:port][path]
        val m = Regex("^([a-zA-Z][a-zA-Z0-9+.\\-]*)://(?:[^@/?#]*@)?(\\[[^\\]]+\\]|[^:/?#]+)(?::(\\d+))?([^?#]*)")
            .find(trimmed)
        // Groups are 1 scheme, 2 host (bracketed IPv6 allowed), 3 optional port digits and 4 path.
        // Any userinfo before @ is matched and discarded.
        if (m != null) {
            val scheme = m.groupValues[1].lowercase()
            var host = m.groupValues[2]
            // Brackets are stripped so an IPv6 host is stored bare.
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length - 1)
            val portStr = m.groupValues[3]
            val path = m.groupValues[4]
            if (host.isNotEmpty()) {
                val server = linkedMapOf<String, Any?>("server" to host)
                // The port is stored as a Long. A digit run too long for Long is silently left
                // out.
                if (portStr.isNotEmpty()) portStr.toLongOrNull()?.let { server["server_port"] = it }
                when (scheme) {
                    "tcp", "tls", "udp", "quic" -> { server["type"] = scheme; return server }
                    "h3", "https" -> {
                        server["type"] = if (scheme == "h3") "h3" else "https"
                        server["path"] = path.ifEmpty { "/dns-query" }
                        return server
                    }
                }
            }
        }
        // Unknown schemes and bare inputs fall through, and the whole trimmed string becomes the
        // server. A bare "host" becomes https with /dns-query when preferDoH is true, and udp
        // otherwise.
        return if (preferDoH)
            linkedMapOf("type" to "https", "server" to trimmed, "path" to "/dns-query")
        else
            linkedMapOf("type" to "udp", "server" to trimmed)
    }

    /**
     * Entries lacking a type or a non-empty tag are skipped. Server, port and tags are passed on
     * as asText, asInt and asStringArray give them, with tags defaulting to empty.
     */
    private fun parseNodes(arr: List<MutableMap<String, Any?>>?): List<SingBoxNode> =
        (arr ?: emptyList()).mapNotNull { ob ->
            val type = ob["type"].asText() ?: return@mapNotNull null
            if (type in nonNodeTypes) return@mapNotNull null
            val tag = ob["tag"].asText()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            SingBoxNode(
                tag,
                type,
                ob["server"].asText(),
                ob["server_port"].asInt(),
                ob["tags"].asStringArray() ?: emptyList(),
            )
        }

    /** 自定义规则: kind / value / policy 三段式。 */
    data class CustomRule(val kind: Kind, val value: String, val policy: Policy) {

        /** 规则种类 — ruleKey 为配置规则键、title/term 为 UI 文案与对应的 Clash 规则词。 */
        enum class Kind(val ruleKey: String, val title: String, val term: String) {
            DOMAIN("domain", "完整域名", "DOMAIN"),
            DOMAIN_SUFFIX("domain_suffix", "域名后缀", "DOMAIN-SUFFIX"),
            DOMAIN_KEYWORD("domain_keyword", "域名关键字", "DOMAIN-KEYWORD"),
            DOMAIN_REGEX("domain_regex", "域名正则", "DOMAIN-REGEX"),
            IP_CIDR("ip_cidr", "IP CIDR", "IP-CIDR"),
            /**
             * ruleDict builds PORT and GEO specially. The other kinds store the trimmed string
             * list under ruleKey.
             */
            PORT("port", "端口", "PORT"),
            GEO("rule_set", "GEO 规则集", "RULE-SET"),
        }

        /** 命中后的策略(代理 / 直连 / 拦截)。 */
        enum class Policy(val title: String) { PROXY("代理"), DIRECT("直连"), REJECT("拦截") }

        /** 该规则是否会抢走主页所选地区的流量(GEO 规则且不是"直连")。 */
        fun overridesHomeRegion(regionTags: List<String>): Boolean =
            kind == Kind.GEO && policy != Policy.DIRECT &&
                value.split(",").any { normalizeGeoTag(it.trimSwiftSpaces()) in regionTags }

        /**
         * The geoip- prefix check is case-insensitive. Every other tag, including an unprefixed
         * one, defaults to PROXY.
         */
        companion object {
            /** GEO 规则集按 tag 前缀的默认策略 — geoip → 直连，其余 → 代理。 */
            fun defaultPolicy(geoTag: String): Policy =
                if (geoTag.lowercase().startsWith("geoip-")) Policy.DIRECT else Policy.PROXY
        }
    }

    /**
     * setTunStack writes rawValue into each tun inbound's stack. title is display text only.
     */
    enum class TunStack(val rawValue: String, val title: String) {
        GVISOR("gvisor", "gVisor · 兼容(推荐)"),
        SYSTEM("system", "System · 性能"),
        MIXED("mixed", "Mixed · 折中"),
    }

    /** 境外上游预设。 */
    enum class ForeignDNS(val address: String, val title: String) {
        /**
         * setForeignDnsPreset writes address, a bare IP, over the foreign server's server field
         * and leaves its type and port as configured.
         */
        CLOUDFLARE("1.1.1.1", "Cloudflare · 1.1.1.1"),
        GOOGLE("8.8.8.8", "Google · 8.8.8.8"),
        GOOGLE_ALT("8.8.4.4", "Google · 8.8.4.4"),
        QUAD9("9.9.9.9", "Quad9 · 9.9.9.9"),
    }

    /** 国内上游: 跟随系统解析(local) 或 自定义地址(URL 或裸地址)。 */
    sealed interface DomesticDNS {
        /**
         * System maps to a local server tagged system. Custom input goes through dnsServer without
         * the DoH default, so a bare address becomes UDP.
         */
        data object System : DomesticDNS
        data class Custom(val input: String) : DomesticDNS
    }

    /** 解析后的地区路由: route 规则集 tag 列表 + 可选 DNS 规则集(可为 null)。 */
    data class RegionRouting(val routeRuleSets: List<String>, val dnsRuleSet: String?) {
        /** route 规则集加上 DNS 规则集(去重)。 */
        val allTags: List<String> get() = buildList {
            // Route tags keep their order and any duplicates. Only the DNS tag is de-duplicated
            // against them: route [a, b] with dns b gives [a, b], and with dns c gives [a, b, c].
            addAll(routeRuleSets)
            if (dnsRuleSet != null && dnsRuleSet !in this) add(dnsRuleSet)
        }
    }

    /** 前置代理(SOCKS5/HTTP)配置。 */
    data class FrontProxy(
        val enabled: Boolean = false,
        val type: ProxyType = ProxyType.SOCKS,
        val server: String = "",
        val port: Int = 1080,
        val username: String = "",
        val password: String = "",
    ) {
        /**
         * rawValue becomes the type of the front-proxy outbound.
         */
        enum class ProxyType(val rawValue: String, val title: String) {
            SOCKS("socks", "SOCKS5"),
            HTTP("http", "HTTP"),
        }

        /**
         * The server is checked after trimming, but applyFrontProxy writes the untrimmed value.
         */
        val isActive: Boolean get() = enabled && server.trimSwiftSpaces().isNotEmpty() && port > 0

        companion object {
            /**
             * The port is mandatory. The userinfo group is greedy, so it runs to the last @ before
             * the host.
             */
            private val URL_REGEX = Regex("""^(\w+)://(?:(.*)@)?(\[[^\]]+\]|[^:/@]+):(\d+)""")

            /** 解析 scheme://[user[:pass]@]host:port(如 socks5://…)。失败返回 null。 */
            fun parse(url: String, enabled: Boolean): FrontProxy? {
                val m = URL_REGEX.find(url.trim()) ?: return null
                val scheme = m.groupValues[1]
                val userinfo = m.groupValues[2]
                val host = m.groupValues[3].removeSurrounding("[", "]")
                // A digit run overflowing Int fails the whole parse.
                val port = m.groupValues[4].toIntOrNull() ?: return null
                // Split at the first colon, so the password may contain colons: "u:p:q" gives user
                // u and password p:q.
                val colon = userinfo.indexOf(':')
                val user = if (colon >= 0) userinfo.substring(0, colon) else userinfo
                val pass = if (colon >= 0) userinfo.substring(colon + 1) else ""
                return FrontProxy(
                    enabled = enabled,
                    type = if (scheme.lowercase().startsWith("http")) ProxyType.HTTP else ProxyType.SOCKS,
                    server = host,
                    port = port,
                    username = user,
                    password = pass,
                )
            }
        }
    }
}
