// Stands in for the tenant's gateway API (a server that can't be had here): the paths
// GatewayClient calls under its base, in its wire form (`{"data": ...}` on success, non-2xx with
// `{"error", "reason"}` on failure, Bearer token), with users, e-mail codes (written to this
// log, not mailed), sessions, devices under a device limit and the sing-box config held in
// memory; plus static files under /static (update manifest, release file, .srs rule-sets, logo).
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives

class GatewayStub(
    /** Accounts present at start: e-mail → password. */
    users: Map<String, String> = mapOf(DEMO_USER to DEMO_PASSWORD),
    /** Devices one account may register. */
    private val deviceLimit: Int = 2,
    /** The sing-box config `config` serves, read by path (the project root is the working dir). */
    configPath: String = "stubs/data/singbox.json",
    /** Node tags and metadata `node-tags` serves. */
    nodeTagsPath: String = "stubs/data/node-tags.json",
) : StubServer("gateway") {
    companion object {
        const val DEMO_USER = "demo@example.com"
        const val DEMO_PASSWORD = "demo-pass"
        /** Every account's log password until changed. */
        const val LOG_PASSWORD = "log-2468"
        const val RELEASE_VERSION = "2.0.0"
        const val RELEASE_BUILD = 200
        val RULE_SET_TAGS = listOf("geoip-cn", "geoip-ir", "geoip-ru", "geosite-cn", "geoip-us", "geosite-netflix")
        private const val DAY = 86_400L
        private val AUTHED = setOf(
            "config", "register-device", "node-tags", "subscription", "verify-log-password", "delete-account",
            "panel-sso", "ui-ticket", "notice-summary",
        )
    }

    private class User(var password: String, val subToken: String, val createdAt: Long) {
        var logPassword = LOG_PASSWORD
        var used = 0L
        val total = 200L shl 30
    }

    private class Device(val email: String, val pub: ByteArray, val plat: String, val name: String, var cert: String) {
        var revoked: String? = null
    }

    private val rnd = SecureRandom()
    private val accounts = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, String>()      // token → e-mail
    private val emailCodes = ConcurrentHashMap<String, String>()    // e-mail → last code sent
    private val devices = mutableListOf<Device>()
    private val tickets = ConcurrentHashMap<String, String>()       // ticket → e-mail
    private val files = ConcurrentHashMap<String, ByteArray>()       // static path → bytes
    private val signKey = Sealing.SignKey()
    private val singBoxConfig = File(configPath).readText()
    private val nodeTags = Json.parseToJsonElement(File(nodeTagsPath).readText()).jsonObject

    /** Newest notice's time (epoch seconds) that `notice-summary` reports; null = none yet. */
    @Volatile var noticeLatestAt: Long? = now() - DAY

    /** The release file the manifest points at (its size and sha256 are in the manifest). */
    val releaseBytes: ByteArray = Random(7).nextBytes(384 * 1024)
    val manifestUrl: String get() = "$baseUrl/static/update/manifest.json"
    val releaseUrl: String get() = "$baseUrl/static/update/AnyNetGo-$RELEASE_VERSION.bin"
    /** Mirror base for `GeoRuleSetStore` (`$mirror/$tag.srs`). */
    val ruleSetMirror: String get() = "$baseUrl/static/rules"

    init {
        users.forEach { (email, password) -> accounts[email] = User(password, token(), now()) }
    }

    fun start(): GatewayStub = apply {
        listen()
        val b = baseUrl
        RULE_SET_TAGS.forEach { updateRuleSet(it) }
        files["/static/update/AnyNetGo-$RELEASE_VERSION.bin"] = releaseBytes
        files["/static/update/manifest.json"] = manifest(b).toString().encodeToByteArray()
        files["/static/gateways.json"] = buildJsonObject { putJsonArray("origins") { add(b) } }.toString().encodeToByteArray()
        files["/static/rules/catalog.json"] = buildJsonObject {
            put("schema", 1)
            put("updated", "2025-01-01")
            for (kind in listOf("geoip", "geosite")) putJsonObject(kind) {
                put("base", "$b/static/rules")
                putJsonArray("tags") { RULE_SET_TAGS.filter { it.startsWith("$kind-") }.forEach { add(it) } }
            }
        }.toString().encodeToByteArray()
        files["/static/logo.png"] = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }

    /** The last e-mail code sent to [email], as a user would read it from the mail. */
    fun lastEmailCode(email: String): String? = emailCodes[email]

    /** The account a panel-sso / ui-ticket ticket was issued to. */
    fun ticketOwner(ticket: String): String? = tickets[ticket]

    fun hasUser(email: String): Boolean = accounts.containsKey(email)

    /** Devices registered (not revoked) for [email]. */
    fun deviceCount(email: String): Int = synchronized(this) { devices.count { it.email == email && it.revoked == null } }

    /** Revokes every device of [email]; their certs then get 403 `device_revoked`. */
    fun revokeDevices(email: String, reason: String = "manual") = synchronized(this) {
        devices.filter { it.email == email }.forEach { it.revoked = reason }
    }

    /** Publishes new bytes for a rule-set (a new ETag), as a rule-set update upstream would. */
    fun updateRuleSet(tag: String) {
        files["/static/rules/$tag.srs"] = "SRS".encodeToByteArray() + byteArrayOf(1) +
            "$tag@${System.nanoTime()}".encodeToByteArray() + Random(tag.hashCode()).nextBytes(2048)
    }

    override fun route(req: Req) {
        val p = req.path.removePrefix("/mirror")
        if (p.startsWith("/static/") && (req.method == "GET" || req.method == "HEAD")) {
            val bytes = files[p] ?: return
            return req.file(bytes, if (p.endsWith(".json")) "application/json" else "application/octet-stream")
        }
        synchronized(this) { api(req, req.path.trim('/')) }
    }

    private fun api(req: Req, path: String) {
        if (req.method == "GET") when (path) {
            "ping" -> return req.data(buildJsonObject { put("pong", true); put("time", now()) })
            "app-config" -> return req.data(appConfig(baseUrl))
            else -> return
        }
        if (req.method != "POST") return
        when (path) {
            "login" -> {
                val user = req.str("username")?.let { accounts[it] }
                if (user == null || user.password != req.str("password")) {
                    return req.fail(401, "invalid_credentials", "wrong username or password")
                }
                return req.data(newSession(req.str("username")!!, user))
            }
            "send-email-code" -> return sendEmailCode(req)
            "register" -> {
                val email = req.str("username").orEmpty().trim()
                val password = req.str("password").orEmpty()
                if (!email.contains('@') || password.length < 6) return req.fail(422, "invalid_input", "e-mail or password not acceptable")
                if (accounts.containsKey(email)) return req.fail(409, "email_taken", "e-mail already registered")
                if (!useCode(email, req.str("email_code"))) return req.fail(422, "bad_email_code", "wrong e-mail code")
                val user = User(password, token(), now())
                accounts[email] = user
                log("registered $email${req.str("invite_code")?.let { " (invite $it)" }.orEmpty()}")
                return req.data(newSession(email, user))
            }
            "forgot" -> {
                val email = req.str("username").orEmpty().trim()
                val user = accounts[email] ?: return req.fail(404, "email_not_found", "e-mail not registered")
                val password = req.str("password").orEmpty()
                if (password.length < 6) return req.fail(422, "invalid_input", "password too short")
                if (!useCode(email, req.str("email_code"))) return req.fail(422, "bad_email_code", "wrong e-mail code")
                user.password = password
                sessions.values.removeIf { it == email }
                return req.data(ok(true))
            }
        }
        if (path !in AUTHED) return
        val email = req.header("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        val user = email?.let { accounts[it] } ?: return req.fail(401, "unauthorized", "invalid or expired token")
        when (path) {
            "config" -> config(req, email, user)
            "register-device" -> registerDevice(req, email)
            "node-tags" -> req.data(nodeTagsFor(req.str("lang")))
            "subscription" -> req.data(buildJsonObject {
                put("email", email)
                put("plan_name", "标准套餐")
                put("used", user.used)
                put("total", user.total)
                put("expired_at", (user.createdAt + 30 * DAY).toDouble())
                put("reset_at", (now() / DAY + 1) * DAY.toDouble())
            })
            "verify-log-password" -> req.data(ok(req.str("password") == user.logPassword))
            "delete-account" -> {
                if (req.str("password") != user.password) return req.fail(401, "invalid_credentials", "wrong password")
                accounts.remove(email)
                sessions.values.removeIf { it == email }
                devices.removeIf { it.email == email }
                log("deleted account $email")
                req.data(ok(true))
            }
            "panel-sso" -> {
                val t = token().also { tickets[it] = email }
                req.data(buildJsonObject {
                    put("method", "GET")
                    put("url", "$baseUrl/panel/sso?ticket=$t")
                    putJsonObject("storage") { put("auth_ticket", t) }
                })
            }
            "ui-ticket" -> {
                val t = token().also { tickets[it] = email }
                req.data(buildJsonObject { put("ticket", t); put("expires_in", 300) })
            }
            "notice-summary" -> req.data(buildJsonObject { put("latest_at", noticeLatestAt) })
        }
    }

    private fun sendEmailCode(req: Req) {
        val email = req.str("email").orEmpty().trim()
        if (!email.contains('@')) return req.fail(422, "invalid_email", "not an e-mail address")
        val scene = req.str("scene")
        if (scene == "register" && accounts.containsKey(email)) return req.fail(409, "email_taken", "e-mail already registered")
        if (scene in setOf("forgot", "reset") && !accounts.containsKey(email)) return req.fail(404, "email_not_found", "e-mail not registered")
        val code = (100000 + rnd.nextInt(900000)).toString()
        emailCodes[email] = code
        log("e-mail code for $email (${scene ?: "-"}): $code")
        req.data(ok(true))
    }

    /** A code is good once: the last one sent to that address. */
    private fun useCode(email: String, code: String?): Boolean = code != null && emailCodes.remove(email, code)

    private fun newSession(email: String, user: User): JsonObject {
        val t = token()
        sessions[t] = email
        return buildJsonObject { put("token", t); put("sub_token", user.subToken) }
    }

    /** `config`: v1 (sealed with the sub_token) without `epk_c`, else the v2 envelope for the device. */
    private fun config(req: Req, email: String, user: User) {
        val plain = singBoxConfig.encodeToByteArray()
        val epkC = req.str("epk_c") ?: return req.data(Sealing.sealV1(plain, user.subToken))
        val cert = req.header("X-Device-Cert").orEmpty()
        val devicePub: ByteArray
        if (cert.isNotEmpty()) {
            val d = devices.firstOrNull { it.cert == cert && it.email == email }
                ?: return req.fail(401, "unknown_cert", "certificate not issued to this account")
            d.revoked?.let { return req.fail(403, "device_revoked", it) }
            devicePub = d.pub
        } else {
            req.header("X-NoCert-Reason")?.let { log("no-cert report: $it ${req.header("X-NoCert-Detail").orEmpty()}") }
            devicePub = req.header("X-Device-Pub")?.let { runCatching { CryptoPrimitives.base64Decode(it) }.getOrNull() }
                ?: return req.fail(400, "missing_device_pub", "no cert and no device key")
        }
        val envelope = runCatching {
            Sealing.sealV2(plain, devicePub, CryptoPrimitives.base64Decode(epkC), signKey, grace = cert.isEmpty())
        }.getOrElse { return req.fail(422, "bad_key", "epk_c or device key is not a P-256 point") }
        req.data(envelope)
    }

    private fun registerDevice(req: Req, email: String) {
        val pub = req.str("pub")?.let { runCatching { CryptoPrimitives.base64Decode(it) }.getOrNull() }
        if (pub == null || pub.size != 65) return req.fail(422, "bad_pub", "pub must be a 65-byte P-256 point")
        val known = devices.firstOrNull { it.email == email && it.pub.contentEquals(pub) }
        known?.revoked?.let { return req.fail(403, "device_revoked", it) }
        if (known == null && deviceCount(email) >= deviceLimit) {
            return req.fail(403, "device_limit_reached", "at most $deviceLimit devices")
        }
        val cert = "cert-" + token()
        val device = known?.apply { this.cert = cert }
            ?: Device(email, pub, req.str("plat").orEmpty(), req.str("name").orEmpty(), cert).also { devices += it }
        log("device ${device.name} (${device.plat}) for $email: ${if (known == null) "registered" else "renewed"}")
        val inner = buildJsonObject {
            put("cert", cert)
            put("sign_pub", CryptoPrimitives.base64Encode(signKey.publicRaw))
            put("skid", CryptoPrimitives.base64Encode(signKey.skid))
            put("exp", now() + 30 * DAY)
        }
        val certEnc = runCatching { Sealing.sealCertEnc(inner.toString().encodeToByteArray(), pub) }
            .getOrElse { return req.fail(422, "bad_pub", "pub is not a P-256 point") }
        req.data(buildJsonObject { put("cert_enc", CryptoPrimitives.base64Encode(certEnc)) })
    }

    /** The node tags, names in [lang] (else zh-Hans). */
    private fun nodeTagsFor(lang: String?): JsonObject = buildJsonObject {
        put("tags", nodeTags["tags"] ?: JsonObject(emptyMap()))
        putJsonObject("nodes") {
            for ((tag, meta) in nodeTags["nodes"]?.jsonObject.orEmpty()) putJsonObject(tag) {
                val m = meta.jsonObject
                m["country"]?.let { put("country", it) }
                val names = m["name"]?.jsonObject.orEmpty()
                (names[lang.orEmpty()] ?: names["zh-Hans"])?.let { put("name", it) }
            }
        }
    }

    private fun appConfig(b: String) = buildJsonObject {
        putJsonObject("site") {
            putJsonObject("name") { put("zh-Hans", "演示加速"); put("en", "Demo Net") }
            putJsonObject("description") { put("zh-Hans", "本地演示网关"); put("en", "Local demo gateway") }
            put("logo", "$b/static/logo.png")
        }
        putJsonObject("theme") {
            put("mode", "dark")
            put("primary", "#3B82F6")
            putJsonObject("colors") { putJsonObject("accent") { put("light", "#2563EB"); put("dark", "#60A5FA") } }
        }
        putJsonObject("geo") { put("mirrorBase", "$b/static/rules"); put("catalogURL", "$b/static/rules/catalog.json") }
        putJsonObject("dns") { put("force", false) }
        putJsonObject("panel") {
            put("enabled", true)
            put("url", "$b/panel")
            putJsonObject("pages") { put("overview", true); put("shop", false); put("notices", true) }
        }
        putJsonObject("features") { put("siteReachability", true) }
        put("ua", "DemoNet")
        putJsonObject("update") { putJsonArray("manifestUrls") { add("$b/static/update/manifest.json") } }
    }

    private fun manifest(b: String) = buildJsonObject {
        val release = buildJsonObject {
            put("type", "selfdist")
            put("url", "$b/static/update/AnyNetGo-$RELEASE_VERSION.bin")
            put("version", RELEASE_VERSION)
            put("build", RELEASE_BUILD)
            put("minBuild", 100)
            put("mandatory", false)
            put("sha256", CryptoPrimitives.sha256(releaseBytes).joinToString("") { "%02x".format(it) })
            put("size", releaseBytes.size)
            putJsonObject("notes") { put("zh-Hans", "修复与改进"); put("en", "Fixes and improvements") }
        }
        putJsonObject("platforms") { listOf("windows", "macos", "linux", "android", "jvm").forEach { put(it, release) } }
        putJsonArray("mirrors") { add("$b/mirror") }
    }

    private fun ok(v: Boolean) = buildJsonObject { put("ok", v) }

    private fun token(): String = ByteArray(18).also { rnd.nextBytes(it) }
        .let { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun now() = System.currentTimeMillis() / 1000
}
