/*
 * Tests device binding against a gateway stub that allows one device per user: enrolment, config
 * fetch, renewal, the limit back-off, revocation and key rotation. `t` is a mutable clock passed
 * to the binding and the rotator, so schedules advance by changing `t`. A single session `s` is
 * logged in when the test instance is created. The expected config is read from a path relative to
 * the working directory, and the stub is expected to serve the same text. `Slots` fakes key
 * storage so minting, activation and discarding can be observed and made to fail.
 */
package win.nextbit.anynetgo.shared.devicebind

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.GatewayStub
import stubs.GatewayStub.Companion.DEMO_PASSWORD
import stubs.GatewayStub.Companion.DEMO_USER
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.DeviceConfigV2
import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer
import win.nextbit.anynetgo.shared.crypto.SoftwareDeviceKey
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.GatewayException
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class DeviceBindingTest {
    private val gw = GatewayStub(deviceLimit = 1).start()
    private val http = HttpClient(CIO)
    private val c = GatewayClient(http, gw.baseUrl)
    private val cfg = File("stubs/data/singbox.json").readText()
    private var t = System.currentTimeMillis()
    private val s = runBlocking { c.login(DEMO_USER, DEMO_PASSWORD) }

    @AfterTest fun stop() { http.close(); gw.stop() }

    private fun store() = DeviceBindingStore(InMemoryKeyValueStore())
    private fun binding(store: DeviceBindingStore, key: DeviceKeyAgreer?) =
        DeviceBinding(store, key, "jvm", "test", now = { t }, currentSite = { "site-a" })

    /**
     * Constant all-zero public key and ECDH output. The probe (603) and the replacement path (594)
     * must reject it.
     */
    private val badKey = object : DeviceKeyAgreer {
        override fun publicKey() = ByteArray(64)
        override fun ecdh(peerPublic65: ByteArray) = ByteArray(32)
    }

    /**
     * In-memory key slots starting with s0. `activate` switches the active slot only when
     * `persists` is true, and `mint` can be swapped for one that fails.
     */
    private class Slots : DeviceKeySlots {
        val keys = mutableMapOf<String, DeviceKeyAgreer>("s0" to SoftwareDeviceKey.generate())
        var active = "s0"
        var n = 0
        var last: Long? = null
        var mint: () -> DeviceKeyAgreer = { SoftwareDeviceKey.generate() }
        var persists = true
        override fun activeSlot() = active
        override fun newSlotName() = "s${++n}"
        override fun mint(slot: String) = mint().also { keys[slot] = it }
        override fun activate(slot: String) = persists.also { if (it) active = slot }
        override fun discard(slot: String) { keys.remove(slot) }
        override fun lastRemintMs() = last
        override fun setLastRemintMs(ms: Long) { last = ms }
    }

    @Test fun enrolFetchAndRenewOnSchedule() = runBlocking<Unit> {
        val store = store()
        val b = binding(store, SoftwareDeviceKey.generate())
        // null means success, and the single slot is now taken (515).
        assertNull(b.ensureEnrolled(c, s, isStartup = true))
        assertEquals(1, gw.deviceCount(DEMO_USER))
        assertEquals(cfg, b.fetchConfig(c, s, "1.12"))
        val cert = store.cert()
        // 29 minutes is under the renew threshold of 1_800_000 ms, so the certificate is kept. At
        // 31 minutes (521) it is replaced and lastRenewMs is set.
        t += 29 * 60_000
        assertNull(b.ensureEnrolled(c, s, isStartup = false))
        assertEquals(cert, store.cert())
        t += 2 * 60_000
        assertNull(b.ensureEnrolled(c, s, isStartup = false))
        assertNotEquals(cert, store.cert())
        assertEquals(t, store.lastRenewMs())
        // Renewal reuses the existing device instead of registering a second one.
        assertEquals(1, gw.deviceCount(DEMO_USER))

        // An empty sign-key table makes the envelope's key id unknown, so decryption is refused.
        store.saveEnrollment(store.cert()!!, SignKeyTable(), t, null)
        val e = assertFailsWith<DeviceConfigV2.DecryptionFailed> { b.fetchConfig(c, s, "1.12") }
        assertTrue(e.message!!.startsWith("skid 不在签名公钥表里"))
    }

    @Test fun limitBackoffAndErrorsThatDoNotCount() = runBlocking<Unit> {
        // The first binding takes the only slot, so the next one hits the limit.
        assertNull(binding(store(), SoftwareDeviceKey.generate()).ensureEnrolled(c, s, true))
        val store = store()
        val b = binding(store, SoftwareDeviceKey.generate())
        assertSame(DeviceBindingError.LimitReached, b.ensureEnrolled(c, s, true))
        // One failure blocks for backoffDelayMs(1) = 60_000. During that window, enrolment returns
        // Transient without counting another failure, and fetchConfig returns null with the reason
        // recorded (539).
        assertEquals(t + 60_000, store.enrollBlockedUntilMs(t))
        assertTrue((b.ensureEnrolled(c, s, true) as DeviceBindingError.Transient).reason.startsWith("本端注册冷却中"))
        assertNull(b.fetchConfig(c, s, "1.12"))
        assertEquals(DeviceBinding.NoConfigReason.DeviceLimitReached, b.noConfigReason)
        t += 61_000
        assertSame(DeviceBindingError.LimitReached, b.ensureEnrolled(c, s, true))
        // A retry after the window fails again. With two failures the block doubles to 120_000.
        assertEquals(2 to t + 120_000, store.enrollFails() to store.enrollBlockedUntilMs(t))

        val st2 = store()
        val b2 = binding(st2, SoftwareDeviceKey.generate())
        // An expired session is returned as an error, while an unreachable gateway throws. Neither
        // starts a block (549).
        assertIs<DeviceBindingError.SessionExpired>(b2.ensureEnrolled(c, Session("bad", "x"), true))
        assertFailsWith<GatewayException.AllUnreachable> { b2.ensureEnrolled(GatewayClient(http, "http://127.0.0.1:1"), s, true) }
        assertEquals(0L, st2.enrollBlockedUntilMs(t))
        assertEquals(cfg, b2.fetchConfig(c, s, "1.12"))

        // Same store but no key: enrolment reports NoDeviceKey and fetch records the same reason.
        val none = binding(st2, null)
        assertIs<DeviceBindingError.NoDeviceKey>(none.ensureEnrolled(c, s, true))
        assertNull(none.fetchConfig(c, s, "1.12"))
        assertEquals(DeviceBinding.NoConfigReason.NoDeviceKey, none.noConfigReason)
    }

    @Test fun revocationThenManualRekey() = runBlocking<Unit> {
        val store = store()
        val slots = Slots()
        val key = RotatingDeviceKey(slots.keys.getValue("s0"), DeviceKeyRotator(slots) { t })
        val b = binding(store, key)
        assertNull(b.ensureEnrolled(c, s, true))
        gw.revokeDevices(DEMO_USER, "manual")
        // The first fetch after revocation sees the 403, stores the reason, drops the certificate
        // and marks site-a as manually revoked. The next fetch throws DeviceRevokedException, and
        // enrolment returns Revoked with the stored reason.
        assertEquals(403, assertFailsWith<GatewayException.Http> { b.fetchConfig(c, s, "1.12") }.status)
        assertEquals("manual", store.revokedReason())
        assertNull(store.cert())
        assertTrue(store.manuallyRevokedOn("site-a"))
        assertFailsWith<DeviceRevokedException> { b.fetchConfig(c, s, "1.12") }
        assertEquals("manual", (b.ensureEnrolled(c, s, true) as DeviceBindingError.Revoked).reason)

        val oldPub = key.publicKey()
        store.dropCert()
        // The site match ignores the surrounding space and the case. The key is replaced, s0 is
        // discarded and only s1 remains. A second call (579) finds nothing left to do.
        assertEquals(DeviceBinding.ReauthRekey.Rekeyed, b.rekeyIfManuallyRevoked(" Site-A"))
        assertFalse(oldPub.contentEquals(key.publicKey()))
        assertEquals(setOf("s1"), slots.keys.keys)
        assertNull(b.ensureEnrolled(c, s, true))
        assertEquals(cfg, b.fetchConfig(c, s, "1.12"))
        assertEquals(DeviceBinding.ReauthRekey.NotNeeded, b.rekeyIfManuallyRevoked("site-a"))
    }

    @Test fun rotatorGuards() {
        val slots = Slots()
        val rot = DeviceKeyRotator(slots) { t }
        // The first replacement succeeds. A second one inside REMINT_MIN_INTERVAL_MS is capped,
        // and once the clock passes the interval it is allowed again, leaving only s2.
        rot.replaceUnusable("bad")
        assertFailsWith<KeyReplacementFailure.Capped> { rot.replaceUnusable("again") }
        t += DeviceKeyRotator.REMINT_MIN_INTERVAL_MS
        rot.replaceUnusable("a week later")
        assertEquals(setOf("s2"), slots.keys.keys)

        // A mint that throws and a mint that returns an unusable key both fail as
        // ReplacementUnusable.
        slots.mint = { error("no hardware") }
        assertFailsWith<KeyReplacementFailure.ReplacementUnusable> { rot.replaceDeliberately("x") }
        slots.mint = { badKey }
        assertFailsWith<KeyReplacementFailure.ReplacementUnusable> { rot.replaceDeliberately("x") }
        slots.mint = { SoftwareDeviceKey.generate() }
        // When activation does not persist, the rekey reports NotPersisted, the public key stays
        // the same and the new slot is discarded, so s2 remains the only and active slot.
        slots.persists = false
        val rk = RotatingDeviceKey(slots.keys.getValue("s2"), rot)
        val pub = rk.publicKey()
        assertIs<KeyReplacementFailure.NotPersisted>(rk.rekeyAfterManualRevoke("manual"))
        assertTrue(pub.contentEquals(rk.publicKey()))
        assertEquals("s2" to setOf("s2"), slots.active to slots.keys.keys)
        assertNull(DeviceKeyProbe.probe(SoftwareDeviceKey.generate()))
        assertNotNull(DeviceKeyProbe.probe(badKey))
    }

    @Test fun v2EnvelopeRefusesTamperingAndSignKeyChecks() = runBlocking<Unit> {
        val key = SoftwareDeviceKey.generate()
        val eph = SoftwareDeviceKey.generate()
        // Fetches a v2 envelope with an empty certificate, a fresh ephemeral key and the device
        // public key. Decryption with the sign key taken from the wire must reproduce the config.
        val e = c.fetchConfigV2(s, "", eph.publicKey(), "1.12", key.publicKey())
        val sp = e.signPubFromWire!!
        assertEquals(cfg, DeviceConfigV2.decrypt(e, key, eph, sp).decodeToString())
        // Flips the lowest bit of the first byte in a copy, keeping the original envelope intact
        // for the other cases.
        fun ByteArray.flip() = copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        fun copy(v: Int = e.v, kid: ByteArray = e.kid, salt: ByteArray = e.salt, ct: ByteArray = e.ciphertext) =
            DeviceConfigV2.EnvelopeV2(v, kid, e.skid, e.epkS, salt, e.nonce, e.tag, ct, e.sig)
        fun refused(msg: String, env: DeviceConfigV2.EnvelopeV2, dev: DeviceKeyAgreer = key, sign: ByteArray = sp) =
            assertEquals(msg, assertFailsWith<DeviceConfigV2.DecryptionFailed> { DeviceConfigV2.decrypt(env, dev, eph, sign) }.message)
        // Tampering with the ciphertext or kid, or using a different sign key, fails as
        // "signature".
        refused("signature", copy(ct = e.ciphertext.flip()))
        refused("signature", copy(kid = e.kid.flip()))
        refused("signature", e, sign = sp.flip())
        // A bad version or a 31-byte salt each fail with their own message.
        refused("unexpected version 3", copy(v = 3))
        refused("bad salt length/format", copy(salt = e.salt.copyOf(31)))
        // An intact envelope opened with the wrong device key fails only at decryption.
        refused("device-config v2 decryption failed", e, dev = SoftwareDeviceKey.generate())

        // The skid computed from the sign key equals the base64 of the envelope's skid.
        val skid = SignKeyTable.skidOf(sp)
        assertEquals(CryptoPrimitives.base64Encode(e.skid), skid)
        assertFailsWith<IllegalArgumentException> { SignKeyTable().learn(ByteArray(31)) }
        val store = store()
        // The table entry whose name does not match its key's skid ("forged") is not kept.
        store.saveEnrollment("c", SignKeyTable(mapOf("forged" to sp, skid to sp)), t, null)
        assertEquals(setOf(skid), store.signKeys().knownSkids())
        // A table key is preferred over the envelope key. The envelope key is used only when the
        // flag allows it, and an envelope key of the wrong length gives null (633).
        assertEquals(SOURCE_TABLE, pickSignKey(sp, true, sp)?.source)
        assertEquals(SOURCE_ENVELOPE, pickSignKey(null, true, sp)?.source)
        assertNull(pickSignKey(null, false, sp))
        assertNull(pickSignKey(null, true, sp.copyOf(31)))
    }

    @Test fun classificationScheduleAndStoreRules() {
        // Only 403 with the exact lowercase "device_revoked" is Revoked with CLEAR. Other case or
        // no code is Transient, while 401 is always SessionExpired and 500 is Transient.
        val revoked = DeviceBindingError.classify(403, "device_revoked", "manual")
        assertEquals(StateAction.CLEAR to "manual", revoked.action to (revoked as DeviceBindingError.Revoked).reason)
        assertEquals(StateAction.KEEP, assertIs<DeviceBindingError.Transient>(DeviceBindingError.classify(403, "Device_Revoked")).action)
        assertIs<DeviceBindingError.Transient>(DeviceBindingError.classify(403, null))
        assertSame(DeviceBindingError.LimitReached, DeviceBindingError.classify(403, "device_limit_reached"))
        assertIs<DeviceBindingError.SessionExpired>(DeviceBindingError.classify(401, "device_revoked"))
        assertIs<DeviceBindingError.Transient>(DeviceBindingError.classify(500, null))

        val ttl = RenewSchedule.CONSERVATIVE_TTL_MS
        // The renew point is 1_800_000 ms. Jitter 1.0 pushes it to 2_160_000, and 7.0 does not
        // push it any further (649).
        assertFalse(RenewSchedule.isRenewDue(1_799_999, ttl))
        assertTrue(RenewSchedule.isRenewDue(1_800_000, ttl))
        assertFalse(RenewSchedule.isRenewDue(2_159_999, ttl, jitterFraction = 1.0))
        assertTrue(RenewSchedule.isRenewDue(2_160_000, ttl, jitterFraction = 7.0))
        // On startup, renewal is due even with zero elapsed time.
        assertTrue(RenewSchedule.shouldRenew(isStartup = true, 0, ttl))
        // A TTL of 0 or 8 days falls back to the conservative TTL, while 2 hours is kept.
        assertEquals(listOf(ttl, ttl, 7_200_000L), listOf(0L, 8L * 86_400_000, 7_200_000L).map { RenewSchedule.safeTtlMs(it) })
        // 30_000 doubled per failure: 60_000 after 1 and 960_000 after 5. From 6 on, it is capped
        // at 1_800_000.
        assertEquals(listOf(30_000L, 60_000L, 960_000L, 1_800_000L, 1_800_000L), listOf(0, 1, 5, 6, 99).map { RenewSchedule.backoffDelayMs(it) })

        val st = store()
        // Six failures at time 0 block until 1_800_000. A query before the failure time or at the
        // end of the window returns 0.
        repeat(6) { st.noteEnrollFailure(0) }
        assertEquals(1_800_000L, st.enrollBlockedUntilMs(0))
        assertEquals(0L, st.enrollBlockedUntilMs(-1))
        assertEquals(0L, st.enrollBlockedUntilMs(1_800_000))
        // A blank revoke reason is stored as "unspecified".
        st.markRevoked(" ")
        assertEquals("unspecified", st.revokedReason())
        // A padded, mixed-case limit_evicted reason does not count as a manual revocation.
        st.noteRevokedOn("s", " Limit_Evicted ")
        assertFalse(st.manuallyRevokedOn("s"))
    }
}
