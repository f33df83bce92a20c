/*
 * Tests API-center discovery, gateway endpoint selection and the access gate against local stub
 * servers, with `dead` pointing at loopback port 1 so every request to it fails to connect. The
 * resolvers share `kv`, so a base URL one resolver finds is what a later resolver instance reads
 * as its cached value. The gates share `store`, whose cached access entries decide the outcome
 * when the API center cannot be reached. `now` is a fixed epoch-seconds value that still fits in
 * an Int, which lets the expiry cases pass `now.toInt()`.
 */
package win.nextbit.anynetgo.shared.apicenter

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import stubs.ApiCenterStub
import stubs.GatewayStub
import win.nextbit.anynetgo.shared.apicenter.AccessGate.Decision
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class ApiCenterTest {
    private val api = ApiCenterStub().start()
    private val gw = GatewayStub().start()
    private val http = HttpClient(CIO)
    private val dead = "http://127.0.0.1:1"
    private val kv = InMemoryKeyValueStore()
    private val store = ApiStore(InMemoryApiCacheStorage())
    private val now = 2_000_000_000L
    private val good = """{"valid":true,"apis":["http://gw.example"]}"""

    @AfterTest fun stop() { http.close(); api.stop(); gw.stop() }

    /**
     * Each call builds a fresh resolver on the shared `kv`, so the cache checks below depend on
     * what earlier resolvers remembered.
     */
    private fun resolver(index: List<String>, static: List<String>) = ApiCenterResolver(http, kv, index, static, probeTimeoutMs = 2000)

    @Test fun resolverDiscoversCachesAndRecovers() = runBlocking<Unit> {
        val base = api.baseUrl
        // The dead index URL is skipped and the stub's index yields its base URL, which is then
        // persisted in `kv`.
        assertEquals(base, resolver(listOf("$dead/index.json", api.indexUrl), listOf(dead)).resolve())
        // With no index and no static candidates, the base URL still comes back from the value
        // cached in `kv` by the previous call.
        assertEquals(base, resolver(emptyList(), emptyList()).resolve())
        // Overwrites the cached base with the dead URL, so the next resolve cannot succeed from
        // the cache alone.
        resolver(emptyList(), emptyList()).remember(dead)
        // The dead cached base, the dead index and the first dead static entry all fail, leaving
        // the second static entry as the only live candidate.
        val r = resolver(listOf("$dead/i.json"), listOf(dead, base))
        assertEquals(base, r.resolve())
        assertEquals(base, r.cachedBase())
        val index = api.indexUrl
        // Stopping the stub makes both the index URL and the last good base unreachable.
        api.stop()
        // With every source down, resolve returns null instead of throwing.
        assertNull(resolver(listOf(index), listOf(dead)).resolve())
        // A failed resolve does not wipe the cache: the base found at 76 is still reported.
        assertEquals(base, r.cachedBase())
    }

    @Test fun gatewayCandidatesExpandAndSelect() = runBlocking<Unit> {
        // The input mixes padded and trailing-slash URLs, a reachable gateway index, an
        // unreachable index, a blank entry and a duplicate. The expected output is trimmed,
        // slash-stripped and de-duplicated, the live index is replaced by the stub's base URL, and
        // the dead and blank entries are dropped.
        val expanded = GatewayEndpointResolver(http, indexTimeoutMs = 2000).expand(
            listOf(" http://a.example/ ", "${gw.baseUrl}/static/gateways.json?v=2", "$dead/idx.JSON", "", "http://a.example"),
        )
        assertEquals(listOf("http://a.example", gw.baseUrl), expanded)

        val alive = "${gw.baseUrl}/static/gateways.json?"
        // The backup picker returns `last` of whatever it is given, which keeps the choices below
        // repeatable.
        val sel = EndpointSelector(http, pickBackupIndex = { it.last }, probeTimeoutMs = 2000)
        assertEquals(gw.baseUrl, sel.select(listOf(gw.baseUrl, dead)))
        // `alive` is listed first and is reachable (see 95), yet the stub base is expected, so
        // list order alone does not decide the result.
        assertEquals(gw.baseUrl, sel.select(listOf(alive, gw.baseUrl, dead)))
        // Both the base URL and the same URL with a trailing slash are live, and the slash form is
        // expected back unchanged.
        assertEquals("${gw.baseUrl}/", sel.select(listOf(dead, gw.baseUrl, "${gw.baseUrl}/")))
        assertEquals(alive, sel.select(listOf(alive, dead)))
        assertEquals(alive, sel.select(listOf(dead, alive)))
        // Candidates that all fail to connect, or an empty list, raise AllUnreachable instead of
        // returning null.
        assertFailsWith<EndpointSelector.AllUnreachable> { sel.select(listOf(dead, "$dead/x")) }
        assertFailsWith<EndpointSelector.AllUnreachable> { sel.select(emptyList()) }
    }

    @Test fun accessRefusedByTheApiCenter() = runBlocking<Unit> {
        val gate = AccessGate(ApiCenterPayloadSource(http, resolver(listOf(api.indexUrl), emptyList())), store)
        // A live refusal from the stub becomes Blocked carrying the stub's own refusal text.
        assertEquals(Decision.Blocked(ApiCenterStub.REFUSAL), gate.evaluate("demo.example.com", now))
        assertEquals(false, gate.result?.valid)
        assertEquals(listOf("demo.example.com"), api.accessRequests)
        // A refusal leaves nothing in the cache for that domain.
        assertNull(store.load("demo.example.com"))

        store.save(CachedAccess("demo.example.com", null, now - 10, good))
        // A fresh cached allow does not override a refusal when the server answers.
        assertEquals(Decision.Blocked(ApiCenterStub.REFUSAL), gate.evaluate("demo.example.com", now))
        // A blank domain yields the same Unreachable message as a network failure.
        assertEquals(Decision.Unreachable("无法连接服务器，请检查网络后重试"), gate.evaluate(" ", now))
    }

    @Test fun offlineCacheWindows() = runBlocking<Unit> {
        // No index and only a dead static base, so every evaluate here falls back to the cache.
        val gate = AccessGate(ApiCenterPayloadSource(http, resolver(emptyList(), listOf(dead))), store)
        val d = "offline.example"
        assertEquals(Decision.Unreachable("无法连接服务器，请检查网络后重试"), gate.evaluate(d, now))
        assertNull(gate.freshCachedDecision(d, now))

        // The third argument is the check time. Exactly REFRESH_INTERVAL_SECONDS before now still
        // counts as fresh, and one second later (121) it does not.
        store.save(CachedAccess(d, null, now - AccessGate.REFRESH_INTERVAL_SECONDS, good))
        assertEquals(Decision.Allowed(usedCache = true), gate.freshCachedDecision(d, now))
        assertNull(gate.freshCachedDecision(d, now + 1))
        // Offline evaluate uses the cached payload and also fills `result` from it.
        assertEquals(Decision.Allowed(usedCache = true), gate.evaluate(d, now))
        assertEquals(listOf("http://gw.example"), gate.result?.apis)

        // An entry older than the grace window is refused even offline.
        store.save(CachedAccess(d, null, now - AccessGate.GRACE_WINDOW_SECONDS - 1, good))
        assertEquals(Decision.Blocked("离线已超过有效期，请联网后重试"), gate.evaluate(d, now))

        // The second argument is validUntil. One second in the past blocks the account as expired,
        // even though the check time is recent.
        store.save(CachedAccess(d, (now - 1).toInt(), now - 10, good))
        assertNull(gate.freshCachedDecision(d, now))
        assertEquals(Decision.Blocked("账号已到期"), gate.evaluate(d, now))
        // validUntil equal to now is still allowed, so the expiry bound is inclusive.
        store.save(CachedAccess(d, now.toInt(), now - 10, good))
        assertEquals(Decision.Allowed(usedCache = true), gate.evaluate(d, now))
    }

    @Test fun payloadRulesAndStore() = runBlocking<Unit> {
        // Gate whose payload source returns fixed text, so the parsing rules can be checked
        // without the network.
        fun gate(text: String) = AccessGate(object : AccessPayloadSource {
            override suspend fun fetchDecryptedJson(domain: String) = text.encodeToByteArray()
        }, store)
        store.save(CachedAccess("d", null, now - 10, good))
        // A payload that is not JSON is blocked with a data-error message, and the fresh cache
        // entry saved at 139 does not rescue it.
        assertEquals(Decision.Blocked("账号数据异常，请更新 App 或联系客服"), gate("not json").evaluate("d", now))
        // A server message, padded or blank, is not shown as is. Both cases give the same fixed
        // text.
        assertEquals(Decision.Blocked("未找到匹配的信息"), gate("""{"valid":false,"message":" 未找到授权 "}""").evaluate("d", now))
        assertEquals(Decision.Blocked("未找到匹配的信息"), gate("""{"valid":false,"message":"  "}""").evaluate("d", now))

        store.save(CachedAccess("e", 5, now, good))
        // Clearing is per domain: `d` is removed and `e` keeps its validUntil of 5.
        store.clear("d")
        assertNull(store.load("d"))
        assertEquals(5, store.load("e")?.validUntil)
        // Storage that starts with unparsable JSON loads as empty, and a save over it still
        // succeeds.
        val raw = InMemoryApiCacheStorage().apply { write("{broken") }
        val broken = ApiStore(raw)
        assertNull(broken.load("e"))
        broken.save(CachedAccess("f", null, now, good))
        assertNotNull(broken.load("f"))
    }
}
