/*
 * Drives NetworkAuthService end to end against the GatewayStub and ApiCenterStub held by one
 * shared StandIns, which stays alive for the whole class and is closed once in stop. Each test
 * builds a fresh App and usually calls ready to prepare on the gateway's base. It then runs
 * account, update or logo calls and checks both the returned Result or state and the gateway's own
 * view, through hasUser and lastEmailCode. The gateway is shared, so each test uses a
 * nanoTime-tagged e-mail to keep its registrations apart from those of other tests.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.GatewayStub
import win.nextbit.anynetgo.shared.gateway.GatewayErrorMessage
import win.nextbit.anynetgo.shared.presentation.StandIns.Companion.CODE
import win.nextbit.anynetgo.shared.presentation.StandIns.Companion.deadBase
import win.nextbit.anynetgo.shared.update.UpdateState

/** SCOPE jobs 11-12 through NetworkAuthService against the gateway stand-in, behind the gate. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NetworkAuthServiceJobsTest {
    private val s = StandIns()
    private val gw = s.gateway

    @AfterAll
    fun stop() = s.close()

    private fun email(tag: String) = "$tag-${System.nanoTime()}@example.com"

    @Test
    fun `prepare with no live gateway is a transient failure with the offline text`() = runBlocking {
        // deadBase is a loopback port that was just freed, so prepare's only candidate refuses the
        // connection; the outcome must be Failed with transient = true and exactly this text.
        assertEquals(
            PrepareOutcome.Failed("无法连接服务器，请检查网络后重试", transient = true),
            s.app().auth.prepare(listOf(deadBase())),
        )
    }

    @Test
    fun `register with an e-mail code, then reset a forgotten password and log in with it`() = runBlocking {
        val a = s.app()
        val base = a.ready().base
        val mail = email("reg")
        // register needs a code the gateway has mailed; lastEmailCode reads that code back from
        // the gateway, so no inbox is involved.
        a.auth.sendEmailCode(base, mail, "register").getOrThrow()
        a.auth.register(base, CODE, mail, "secret-1", gw.lastEmailCode(mail)!!, null).getOrThrow()
        assertTrue(gw.hasUser(mail) && a.auth.hasSession())
        assertEquals(CODE, a.auth.platformCode())
        // Clearing the session here means the final hasSession check proves that login created the
        // session, not the earlier registration.
        a.auth.clearSession()
        a.auth.sendEmailCode(base, mail, "forgot").getOrThrow()
        a.auth.forgot(base, mail, gw.lastEmailCode(mail)!!, "secret-2").getOrThrow()
        // After forgot sets secret-2, the old password must fail, and GatewayErrorMessage.key maps
        // that failure to the wrong-credentials text.
        assertEquals("用户名或密码错误", GatewayErrorMessage.key(a.auth.login(base, CODE, mail, "secret-1").exceptionOrNull()))
        a.auth.login(base, CODE, mail, "secret-2").getOrThrow()
        assertTrue(a.auth.hasSession())
    }

    @Test
    fun `a refused registration is a failure with GatewayErrorMessage's text and adopts no session`() = runBlocking {
        val a = s.app()
        val base = a.ready().base
        val mail = email("bad")
        a.auth.sendEmailCode(base, mail, "register").getOrThrow()
        // Picks a code that always differs from the mailed one: if the mailed code is 000000 the
        // test sends 000001, otherwise it sends 000000.
        val wrong = if (gw.lastEmailCode(mail) == "000000") "000001" else "000000"
        val r = a.auth.register(base, CODE, mail, "secret-1", wrong, "inv")
        assertEquals("信息有误，请检查", GatewayErrorMessage.key(r.exceptionOrNull()))
        // Both sides are checked: the client adopted no session and the gateway stored no user.
        assertTrue(!a.auth.hasSession() && !gw.hasUser(mail))
    }

    @Test
    fun `deleteAccount needs the password, then removes the account`() = runBlocking {
        val a = s.app()
        val base = a.ready().base
        val mail = email("del")
        a.auth.sendEmailCode(base, mail, "register").getOrThrow()
        a.auth.register(base, CODE, mail, "secret-1", gw.lastEmailCode(mail)!!, null).getOrThrow()
        // deleteAccount takes no base and acts on the session that register adopted; a wrong
        // password must fail and leave the user in place.
        assertEquals("用户名或密码错误", GatewayErrorMessage.key(a.auth.deleteAccount("nope", "en").exceptionOrNull()))
        assertTrue(gw.hasUser(mail))
        a.auth.deleteAccount("secret-1", "en").getOrThrow()
        assertTrue(!gw.hasUser(mail))
    }

    @Test
    fun `checkUpdate reads the tenant's manifest - Unknown before prepare, Available for an older build, else UpToDate`() = runBlocking {
        val a = s.app()
        // Before prepare there is no tenant to read a manifest for, so even build 1 yields
        // Unknown.
        assertEquals(UpdateState.Unknown, a.auth.checkUpdate(listOf("jvm"), 1, "en"))
        a.ready()
        // Build 150 yields Available, carrying the release version and build, the URL, the byte
        // size of the release and the English notes.
        val avail = assertIs<UpdateState.Available>(a.auth.checkUpdate(listOf("jvm"), 150, "en"))
        assertEquals(GatewayStub.RELEASE_VERSION to GatewayStub.RELEASE_BUILD, avail.version to avail.build)
        assertEquals(gw.releaseUrl, avail.url)
        assertEquals(gw.releaseBytes.size.toLong(), avail.size)
        assertEquals("Fixes and improvements", avail.notes)
        // Asking with exactly RELEASE_BUILD gives UpToDate, so an equal build does not count as an
        // update.
        assertEquals(UpdateState.UpToDate, a.auth.checkUpdate(listOf("jvm"), GatewayStub.RELEASE_BUILD, "en"))
    }

    @Test
    fun `downloadIcon and siteLogo fetch the tenant's logo, null when missing or not given`() = runBlocking {
        val a = s.app()
        val logo = a.ready().branding.logoUrl!!
        val png = a.auth.siteLogo(logo)!!
        // The first four bytes must match the start of the PNG signature (0x89 'P' 'N' 'G'), so
        // the response is image bytes.
        assertContentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        assertContentEquals(png, a.auth.downloadIcon(logo))
        // A missing path on the live gateway and a refused host both yield null instead of
        // throwing.
        assertNull(a.auth.downloadIcon("${gw.baseUrl}/static/none.png"))
        assertNull(a.auth.downloadIcon("${deadBase()}/logo.png"))
        assertNull(a.auth.siteLogo(null))
    }
}
