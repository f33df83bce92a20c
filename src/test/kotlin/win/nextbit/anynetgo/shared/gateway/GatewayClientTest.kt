/*
 * Exercises GatewayClient over a real CIO HttpClient against a GatewayStub started for each test
 * instance. One test walks a full account life cycle through every endpoint. One checks failover
 * across base URLs and the errors it raises. One checks the answer classifier and the user-facing
 * message keys. After each test, stop closes the HTTP client and then the stub.
 */
package win.nextbit.anynetgo.shared.gateway

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.GatewayStub
import win.nextbit.anynetgo.shared.net.RetryBudgetExceeded

class GatewayClientTest {
    private val gw = GatewayStub().start()
    private val http = HttpClient(CIO)
    /**
     * Loopback port 1 serves as a base that cannot be connected to.
     */
    private val dead = "http://127.0.0.1:1"
    /**
     * This path answers on the live stub, but not as the gateway API, so the AllUnreachable
     * message below counts it as not a gateway rather than unreachable.
     */
    private val notGw = "${gw.baseUrl}/static"

    @AfterTest fun stop() { http.close(); gw.stop() }

    @Test fun everyCallAgainstTheGateway() = runBlocking<Unit> {
        val c = GatewayClient(http, gw.baseUrl, client = "jvm")
        val s = c.login(GatewayStub.DEMO_USER, GatewayStub.DEMO_PASSWORD)
        // The sing-box config must match the stub's data file exactly, and that file is read
        // relative to the working directory.
        assertEquals(File("stubs/data/singbox.json").readText(), c.fetchSingBoxConfig(s, "1.12"))
        val tags = c.fetchNodeTags(s, "en")
        assertEquals(listOf("netflix", "chatgpt"), tags.tags["hk-01"])
        assertEquals("Hong Kong 01", tags.nodes["hk-01"]?.name)
        // 200 shl 30 is 200 GiB, that is 214748364800 bytes.
        assertEquals(200L shl 30, c.fetchSubscription(s).total)
        assertTrue(c.verifyLogPassword(s, GatewayStub.LOG_PASSWORD))
        assertFalse(c.verifyLogPassword(s, "nope"))
        assertEquals(listOf("${gw.baseUrl}/static/update/manifest.json"), c.fetchAppConfig().update?.manifestUrls)
        assertEquals("GET", c.fetchPanelTicket(s).method)
        assertTrue(c.fetchUiTicket(s).isNotEmpty())
        // The timestamp is set on the stub before the call, so the summary must come back as
        // Answered with that value.
        gw.noticeLatestAt = 1234L
        assertEquals(NoticeSummary.Answered(1234L), c.fetchNoticeSummary(s))

        val mail = "new@example.com"
        c.sendEmailCode(mail, "register")
        val s2 = c.register(mail, "secret1", gw.lastEmailCode(mail)!!, null)
        c.sendEmailCode(mail, "forgot")
        c.forgotPassword(mail, gw.lastEmailCode(mail)!!, "secret2")
        // The session from register is refused once the password has been reset, so a fresh login
        // is needed before the account can be deleted.
        assertFailsWith<GatewayException.Http> { c.fetchSubscription(s2) }
        val s3 = c.login(mail, "secret2")
        c.deleteAccount(s3, "secret2", "en")
        assertFalse(gw.hasUser(mail))
    }

    @Test fun failoverAcrossBases() = runBlocking<Unit> {
        var working: String? = null
        // Candidates are tried as dead, notGw, then the stub, and onWorking receives the base that
        // served the login.
        val c = GatewayClient(http, dead, fallbackBases = listOf(notGw, gw.baseUrl), onWorking = { working = it })
        c.login(GatewayStub.DEMO_USER, GatewayStub.DEMO_PASSWORD)
        assertEquals(gw.baseUrl, working)

        val e401 = assertFailsWith<GatewayException.Http> {
            // A 401 from a reachable gateway surfaces as an Http error even though a fallback base
            // is listed.
            GatewayClient(http, gw.baseUrl, fallbackBases = listOf(dead)).login(GatewayStub.DEMO_USER, "wrong")
        }
        assertEquals(401 to "invalid_credentials", e401.status to e401.errorCode)
        assertEquals("用户名或密码错误", GatewayErrorMessage.key(e401))

        val e409 = assertFailsWith<GatewayException.Http> {
            // The demo user already exists, so asking for a register code through the fallback
            // base yields 409.
            GatewayClient(http, dead, fallbackBases = listOf(gw.baseUrl)).sendEmailCode(GatewayStub.DEMO_USER, "register")
        }
        assertEquals(409, e409.status)

        val all = assertFailsWith<GatewayException.AllUnreachable> {
            GatewayClient(http, notGw, fallbackBases = listOf(dead)).login(GatewayStub.DEMO_USER, GatewayStub.DEMO_PASSWORD)
        }
        // Both candidates failed, and the count in parentheses is the one that answered without
        // being a gateway; neverReached is true in this case.
        assertEquals("all 2 gateway candidates unreachable (1 not a gateway)", all.message)
        assertTrue(all.neverReached)
        assertEquals("无法连接服务器，请检查网络后重试", GatewayErrorMessage.key(all))

        // With failover off, a non-gateway answer surfaces as its plain HTTP status, and the
        // notice summary degrades to Unsupported instead of throwing.
        val single = GatewayClient(http, notGw, failover = false)
        assertEquals(404, assertFailsWith<GatewayException.Http> { single.fetchSubscription(Session("t", "s")) }.status)
        assertEquals(NoticeSummary.Unsupported, single.fetchNoticeSummary(Session("t", "s")))
    }

    @Test fun answerClassificationAndMessages() {
        // Redirects and 405 are not a gateway whatever the body. A 403 is a gateway answer only
        // with a JSON error body. A 5xx counts as a gateway even with plain text. A success needs
        // JSON whose data is not null.
        assertEquals(GatewayAnswer.NOT_GATEWAY, classifyGatewayAnswer(302, "{}"))
        assertEquals(GatewayAnswer.NOT_GATEWAY, classifyGatewayAnswer(405, """{"error":"x"}"""))
        assertEquals(GatewayAnswer.NOT_GATEWAY, classifyGatewayAnswer(403, "<html>denied</html>"))
        assertEquals(GatewayAnswer.GATEWAY, classifyGatewayAnswer(403, """{"error":"device_revoked"}"""))
        assertEquals(GatewayAnswer.GATEWAY, classifyGatewayAnswer(502, "bad gateway"))
        assertEquals(GatewayAnswer.NOT_GATEWAY, classifyGatewayAnswer(200, """{"data":null}"""))
        assertEquals(GatewayAnswer.NOT_GATEWAY, classifyGatewayAnswer(200, "<html></html>"))
        assertEquals(GatewayAnswer.OK, classifyGatewayAnswer(204, """{"data":{}}"""))

        // The same 429 gives a different message when emailScene is set.
        assertEquals("验证码已发送，请稍后再试", GatewayErrorMessage.key(GatewayException.Http(429), emailScene = true))
        assertEquals("尝试次数过多，请稍后再试", GatewayErrorMessage.key(GatewayException.Http(429)))
        assertEquals("服务器错误", GatewayErrorMessage.key(GatewayException.Http(500)))
        // An exhausted retry budget gets the same offline text as AllUnreachable.
        assertEquals("无法连接服务器，请检查网络后重试", GatewayErrorMessage.key(RetryBudgetExceeded()))
        assertEquals("操作失败，请重试", GatewayErrorMessage.key(GatewayException.BadResponse()))
    }
}
