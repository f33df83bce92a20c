/*
 * Runs a device pairing through the ApiCenterStub relay. The TV client finds the relay through an
 * ApiCenterResolver; the phone client is given the base URL directly. The steps run in order:
 * start, QR payload, phone completes with a bundle sealed to the TV's public key and pair id, then
 * the TV polls. The sealed result is handed out by one poll, after which the pairing reads as
 * EXPIRED.
 */
package win.nextbit.anynetgo.shared.pairing

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import stubs.ApiCenterStub
import win.nextbit.anynetgo.shared.apicenter.ApiCenterResolver
import win.nextbit.anynetgo.shared.pairing.PairingClient.PollStatus
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class PairingTest {
    private val api = ApiCenterStub().start()
    private val http = HttpClient(CIO)

    @AfterTest fun stop() { http.close(); api.stop() }

    @Test fun pairThroughTheRelay() = runBlocking<Unit> {
        val tv = PairingClient(http, resolver = ApiCenterResolver(http, InMemoryKeyValueStore(), listOf(api.indexUrl), emptyList()))
        val phone = PairingClient(http, api.baseUrl)
        val (id, expiresIn) = tv.start()
        assertEquals(300, expiresIn)
        val key = DevicePairing.DeviceKey.generate()
        val qr = DevicePairing.makeQRPayload(id, key.publicKeyB64)
        assertEquals(PollStatus.PENDING, tv.poll(id).status)

        // parseQRPayload tolerates surrounding whitespace.
        val (pid, pub) = DevicePairing.parseQRPayload(" $qr ")!!
        val bundle = PairingBundle("code", "token", "sub", 1_700_000_000)
        phone.complete(pid, DevicePairing.seal(bundle, pub, pid))
        // A pairing can be completed only once.
        assertFails { phone.complete(pid, DevicePairing.seal(bundle, pub, pid)) }
        val r = tv.poll(id)
        assertEquals(PollStatus.COMPLETED, r.status)
        // Opening needs both the matching private key and the same pair id the bundle was sealed
        // with.
        assertEquals(bundle, DevicePairing.open(r.sealed!!, key.privateRaw, id))
        assertFails { DevicePairing.open(r.sealed!!, key.privateRaw, "other") }
        assertFails { DevicePairing.open(r.sealed!!, DevicePairing.DeviceKey.generate().privateRaw, id) }
        assertEquals(PollStatus.EXPIRED, tv.poll(id).status)

        // An empty id or a scheme other than the app's own is rejected.
        assertNull(DevicePairing.parseQRPayload("anynetgo://pair?v=1&id=&k=abc"))
        assertNull(DevicePairing.parseQRPayload("https://pair?v=1&id=a&k=b"))
    }
}
