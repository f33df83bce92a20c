package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * Persisted device-binding state, backed by a [KeyValueStore].
 *
 *  - [cert] — the signed certificate, plus its [lastRenewMs] and [ttlMs];
 *  - [signKeys] — the skid→pubkey table, a [SignKeyTable];
 *  - [revokedReason] — the marker recorded on revocation;
 *  - the failed-enrolment backoff, the identity-lost marker, the key-failure
 *    marker and the set of sites this device was manually revoked on.
 *
 * A blank stored value means "absent" throughout.
 */
class DeviceBindingStore(private val prefs: KeyValueStore) {
    private companion object {
        private const val K_CERT = "anynetgo.devbind.cert"
        private const val K_SIGN_KEYS = "anynetgo.devbind.signKeys"
        private const val K_LAST_RENEW = "anynetgo.devbind.lastRenewMs"
        private const val K_TTL = "anynetgo.devbind.ttlMs"
        private const val K_REVOKED = "anynetgo.devbind.revokedReason"  // blank = not revoked
        /** Client-local failed-enrol count (drives the exponential backoff). */
        private const val K_ENROLL_FAILS = "anynetgo.devbind.enrollFails"
        /** Wall-clock-ms at which the next enrol may be attempted (absent = none). */
        private const val K_ENROLL_NEXT_AT = "anynetgo.devbind.enrollNextAt"
        /** Identity-lost marker. Holds the recovery detail, or "1" when there is none. */
        private const val K_IDENTITY_LOST = "anynetgo.devbind.identityLost"
        /** Newline-joined site keys this device was manually revoked on. blank = none. */
        private const val K_MANUAL_REVOKED_SITES = "anynetgo.devbind.manualRevokedSites"
        /** Key-failure marker. blank = absent; holds the most recent failure detail. */
        private const val K_KEY_FAIL = "anynetgo.devbind.keyFailure"
        /** Most recent enrolment failure code and detail. Blank = none. */
        private const val K_ENROLL_LAST_CODE = "anynetgo.devbind.enrollLastCode"
        private const val K_ENROLL_LAST_DETAIL = "anynetgo.devbind.enrollLastDetail"
        // Exponential 60s/120s/240s/480s/960s/1800s, capped at 30 min.
        private const val ENROLL_BACKOFF_BASE_MS = 60_000L
        /**
         * This 30-minute cap is also the limit enrollBlockedUntilMs accepts for a stored deadline.
         */
        private const val ENROLL_BACKOFF_MAX_MS = 1_800_000L
    }

    // --- certificate + renew schedule ---
    fun cert(): String? = prefs.getString(K_CERT)?.takeIf { it.isNotBlank() }
    fun lastRenewMs(): Long? = prefs.getString(K_LAST_RENEW)?.toLongOrNull()
    fun ttlMs(): Long? = prefs.getString(K_TTL)?.toLongOrNull()

    // --- skid→pubkey table ---
    fun signKeys(): SignKeyTable {
        val raw = prefs.getString(K_SIGN_KEYS) ?: ""
        if (raw.isBlank()) return SignKeyTable()
        val table = raw.lineSequence().mapNotNull { line ->
            val tab = line.indexOf('\t')
            // A line with no tab, or with an empty skid before the tab, is dropped.
            if (tab <= 0) return@mapNotNull null
            val skid = line.substring(0, tab)
            // Invalid base64 yields null, so that entry is dropped instead of failing the whole
            // table.
            val pub = runCatching { CryptoPrimitives.base64Decode(line.substring(tab + 1)) }.getOrNull()
            // Drop any entry whose pubkey does not hash to its recorded skid,
            // so a tampered table can't mis-map skid→pubkey.
            if (pub != null && pub.size == 32 && SignKeyTable.skidOf(pub) == skid) skid to pub else null
        }.toMap()
        // Duplicate skids collapse in toMap, and the last line wins.
        return SignKeyTable(table)
    }

    /**
     * Persist an issued/renewed cert + its sign-key table + the renew schedule.
     *
     * The cert and the key table are two durable writes; both are always attempted, and a failure of
     * either is reported rather than silently accepted.
     *
     * @return an operator-facing failure detail, or null on a clean write.
     */
    fun saveEnrollment(
        cert: String,
        table: SignKeyTable,
        nowMs: Long,
        ttlMs: Long?,
    ): String? {
        // Both durable writes run before either result is checked, so a failed cert write never
        // skips the key table.
        val certDurable = prefs.putStringDurable(K_CERT, cert)
        val keysDurable = prefs.putStringDurable(
            K_SIGN_KEYS,
            table.snapshot().entries.joinToString("\n") { (skid, pub) ->
                "$skid\t${CryptoPrimitives.base64Encode(pub)}"
            },
        )
        // The renew schedule is written after the cert and key table. A null ttlMs leaves any
        // previously stored TTL in place.
        prefs.putString(K_LAST_RENEW, nowMs.toString())
        if (ttlMs != null) prefs.putString(K_TTL, ttlMs.toString())
        // Record which half failed.
        return when {
            !certDurable && !keysDurable -> "证书与签名钥表都未落盘"
            !certDurable -> "设备证书未落盘"
            !keysDurable -> "签名钥表未落盘"
            else -> null
        }
    }

    // --- revocation ---
    fun markRevoked(reason: String?) {
        // A null or blank reason becomes "unspecified". Blank means "not revoked", so the marker
        // must stay non-blank.
        val r = reason?.trim()?.takeIf { it.isNotEmpty() } ?: RevokeReason.UNSPECIFIED
        prefs.putString(K_REVOKED, r)
        // The cert is now useless; drop it together with its renew schedule.
        prefs.putString(K_CERT, "")
        prefs.putString(K_LAST_RENEW, "")
        prefs.putString(K_TTL, "")
    }

    // --- failed-enrol exponential backoff ---
    /** Failed-enrol count since the last clean state (0 = none). */
    fun enrollFails(): Int = prefs.getString(K_ENROLL_FAILS)?.toIntOrNull() ?: 0

    /** Absolute wall-clock-ms before which the next enrol must NOT be retried (0 = no cooldown). */
    fun enrollBlockedUntilMs(nowMs: Long): Long {
        val next = prefs.getString(K_ENROLL_NEXT_AT)?.toLongOrNull() ?: return 0L
        // A persisted deadline already in the past or further out than the max backoff
        // is ignored rather than blocking enrolment.
        if (next <= nowMs) return 0L
        // The cap also bounds a stored deadline. A value more than 30 minutes ahead is treated as
        // no cooldown, so it can never block longer than the maximum backoff.
        if (next - nowMs > ENROLL_BACKOFF_MAX_MS) return 0L
        return next
    }

    /**
     * Most recent enrolment failure (code + operator detail), or null when none recorded.
     *
     * Read-only diagnostic.
     */
    fun lastEnrollFailure(): Pair<String, String>? {
        // The detail reads back as "" when only the code was stored.
        val code = prefs.getString(K_ENROLL_LAST_CODE)?.takeIf { it.isNotBlank() } ?: return null
        return code to (prefs.getString(K_ENROLL_LAST_DETAIL) ?: "")
    }

    /** Record the reason surfaced by the last failed enrol; a blank code is ignored. */
    fun noteEnrollReason(reasonCode: String, detail: String) {
        if (reasonCode.isBlank()) return
        prefs.putString(K_ENROLL_LAST_CODE, reasonCode)
        // The detail is capped at 160 characters.
        prefs.putString(K_ENROLL_LAST_DETAIL, detail.take(160))
    }

    /** A failed enrol: bump the count, arm the next-attempt window. */
    fun noteEnrollFailure(nowMs: Long, reasonCode: String = "", detail: String = "") {
        noteEnrollReason(reasonCode, detail)
        val n = enrollFails() + 1
        // n is at least 1 here, so shift starts at 0.
        val shift = (n - 1).coerceIn(0, 20)
        // Worked example: failure 1 waits 60 000 ms, failure 3 waits 240 000 ms, and failure 6
        // would be 60 000 shl 5 = 1 920 000 ms, capped to 1 800 000. Clamping the shift to 20
        // keeps the shifted Long far from overflow.
        val backoff = (ENROLL_BACKOFF_BASE_MS shl shift).coerceAtMost(ENROLL_BACKOFF_MAX_MS)
        prefs.putString(K_ENROLL_FAILS, n.toString())
        prefs.putString(K_ENROLL_NEXT_AT, (nowMs + backoff).toString())
    }

    /** Drop the cooldown and the last failure reason entirely. */
    fun clearEnrollCooldown() {
        // A blank count reads as 0 and a blank deadline reads as no cooldown.
        prefs.putString(K_ENROLL_FAILS, "")
        prefs.putString(K_ENROLL_NEXT_AT, "")
        prefs.putString(K_ENROLL_LAST_CODE, "")
        prefs.putString(K_ENROLL_LAST_DETAIL, "")
    }

    // --- identity-lost marker ---
    /** Mark the device identity lost, without a detail. */
    fun markIdentityLost() {
        prefs.putString(K_IDENTITY_LOST, "1")
    }

    /** Mark the device identity lost. [detail] is the recovery instruction; blank
     *  stores the attributeless "1". */
    fun markIdentityLost(detail: String) {
        // A blank detail becomes "1" so the marker stays set. A detail that is literally "1" reads
        // back as having no detail.
        prefs.putString(K_IDENTITY_LOST, detail.ifBlank { "1" }.take(190))
    }
    fun identityLost(): Boolean = prefs.getString(K_IDENTITY_LOST)?.isNotBlank() == true
    /** The recovery instruction, or null when the marker is absent or attributeless ("1"). */
    fun identityLostDetail(): String? =
        prefs.getString(K_IDENTITY_LOST)?.takeIf { it.isNotBlank() && it != "1" }
    fun clearIdentityLost() { prefs.putString(K_IDENTITY_LOST, "") }

    // --- key-failure marker. blank = absent. ---
    /** Persist the most recent key failure detail. */
    fun noteKeyFailure(detail: String) { prefs.putString(K_KEY_FAIL, detail.take(190)) }
    /** The most recent key failure detail, or null when none was recorded. */
    fun keyFailureDetail(): String? = prefs.getString(K_KEY_FAIL)?.takeIf { it.isNotBlank() }
    fun clearKeyFailure() { prefs.putString(K_KEY_FAIL, "") }

    // --- manually-revoked sites (newline-joined site keys, durable) ---
    /** Record [site] as manually revoked, unless [reason] is an automatic one. Idempotent. */
    fun noteRevokedOn(site: String?, reason: String?) {
        // Automatic revocations are never recorded, so only manual ones reach the site set.
        if (RevokeReason.isAuto(reason)) return
        val key = siteKey(site)
        val sites = manuallyRevokedSites()
        // An already-recorded site causes no write.
        if (key in sites) return
        prefs.putStringDurable(K_MANUAL_REVOKED_SITES, (sites + key).joinToString("\n"))
    }

    /** Whether this device was manually revoked on [site]. */
    fun manuallyRevokedOn(site: String?): Boolean = manuallyRevokedSites().contains(siteKey(site))

    /**
     * A blank stored value splits into a single "" that the filter removes, giving an empty set.
     */
    private fun manuallyRevokedSites(): Set<String> =
        (prefs.getString(K_MANUAL_REVOKED_SITES) ?: "")
            .split('\n').filter { it.isNotEmpty() }.toSet()

    /**
     * The "#" prefix keeps the key non-empty, so a null or blank site maps to "#" and survives the
     * isNotEmpty filter. Stripping newlines stops one site from splitting into two entries.
     */
    private fun siteKey(site: String?): String = "#" + (site ?: "").trim().lowercase().replace("\n", "")

    /**
     * The device key was replaced: wipe the cert, its renew schedule, the enrol cooldown and the
     * manually-revoked sites, and optionally mark the identity lost with [identityLostDetail].
     */
    fun onDeviceKeyReplaced(identityLostDetail: String?) {
        prefs.putStringDurable(K_CERT, "")
        prefs.putString(K_LAST_RENEW, "")
        prefs.putString(K_TTL, "")
        clearEnrollCooldown()
        // Unlike dropCert, this wipes the manually-revoked sites. It leaves the revoke marker and
        // the sign-key table untouched.
        prefs.putStringDurable(K_MANUAL_REVOKED_SITES, "")
        if (identityLostDetail != null) markIdentityLost(identityLostDetail)
    }

    /** Reason this device is revoked, or null if it is NOT revoked. */
    fun revokedReason(): String? = prefs.getString(K_REVOKED)?.takeIf { it.isNotBlank() }

    /** Clears the revoke marker, the cert, its renew schedule, the sign-key table and the enrol
     *  cooldown. The manually-revoked sites are kept. */
    fun dropCert() {
        // The identity-lost and key-failure markers are not touched here.
        prefs.putString(K_REVOKED, "")
        prefs.putString(K_CERT, "")
        prefs.putString(K_LAST_RENEW, "")
        prefs.putString(K_TTL, "")
        prefs.putString(K_SIGN_KEYS, "")
        clearEnrollCooldown()
    }
}
