/*
 * Coordinates device enrollment with the gateway and fetching encrypted configuration for one
 * device key. ensureEnrolled registers the device when no certificate is held or renewal is due,
 * unwraps the returned cert_enc with the device key, learns the signing public key by skid and
 * persists everything through the store. fetchConfig sends the stored certificate, or a degraded
 * no-certificate request with a failure report, and decrypts the v2 envelope with a per-call
 * ephemeral key and the signing key looked up by skid. Both share in-memory failure fields (last
 * reason, detail, degrade block) that noteFailure and classifyAndApply write and that noCertReport
 * reads back.
 */
package win.nextbit.anynetgo.shared.devicebind

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.DeviceCertCrypto
import win.nextbit.anynetgo.shared.crypto.DeviceConfigV2
import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer
import win.nextbit.anynetgo.shared.crypto.SoftwareDeviceKey
import win.nextbit.anynetgo.shared.crypto.kidBytes
import win.nextbit.anynetgo.shared.gateway.GatewayClient
import win.nextbit.anynetgo.shared.gateway.GatewayException
import win.nextbit.anynetgo.shared.gateway.Session

/**
 * 设备绑定编排:按需向网关注册设备取得 cert,并用 v2 信封拉取配置。
 *
 * - [ensureEnrolled]:确认持有可用 cert,需要时注册(register → 解 cert_enc 得 `{cert, sign_pub, skid, exp}`
 *   → sign_pub 存入 SignKeyTable + cert 存库)。
 * - [fetchConfig]:用已存 cert 构 v2 信封取配置;无 cert 时带无 cert 原因走降级。
 */
class DeviceBinding(
    private val store: DeviceBindingStore,
    private val deviceKey: DeviceKeyAgreer?,
    private val plat: String,
    private val deviceName: String,
    /** 本端 App 版本,随无 cert 上报发出。 */
    private val appVersion: String = "",
    private val now: () -> Long,
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** 当前生效的站点;撤销记录按它记账。 */
    private val currentSite: () -> String? = { null },
) {
    /** fetchConfig 返回 null 的原因(供 UI 提示)。 */
    enum class NoConfigReason { NoDeviceKey, DeviceLimitReached }

    /** [rekeyIfManuallyRevoked] 的结果。 */
    enum class ReauthRekey {
        /** 此站没有手动撤销记录,沿用现有密钥。 */
        NotNeeded,
        /** 已换全新设备密钥并重置失败状态。 */
        Rekeyed,
        /** 换钥失败。 */
        Failed,
        /** 设备密钥不支持换钥。 */
        Unsupported,
    }

    /** fetchConfig 最近一次没拿到配置的原因;拿到信封后清空。 */
    var noConfigReason: NoConfigReason? = null
        // Set to NoDeviceKey when there is no device key, or to DeviceLimitReached when there is
        // no cert and the last classified error was LimitReached.
        private set

    /** 本进程内已上报过的无 cert 原因(每个原因只报一次)。 */
    private val reportedOnce = mutableSetOf<NoCertReason>()

    /**
     * 若此站曾被手动撤销,换一把全新设备密钥并重置注册失败状态。
     */
    fun rekeyIfManuallyRevoked(site: String?): ReauthRekey {
        // The site check comes first, so a site with no manual revocation returns NotNeeded even
        // when the key cannot be rekeyed.
        if (!store.manuallyRevokedOn(site)) return ReauthRekey.NotNeeded
        val key = deviceKey as? RekeyableDeviceKey ?: return ReauthRekey.Unsupported
        val reason = store.revokedReason() ?: "manual"
        // A non-null result from rekeyAfterManualRevoke means failure; the store and failure
        // fields are then left untouched.
        if (key.rekeyAfterManualRevoke(reason) != null) return ReauthRekey.Failed
        // Resetting the in-memory failure state lets the next fetchConfig degrade again and stops
        // noCertReport from sending a failure tied to the old key.
        store.onDeviceKeyReplaced(null)
        lastFailure = NoCertReason.Never
        lastFailureDetail = ""
        lastFailureBlocksDegrade = false
        return ReauthRekey.Rekeyed
    }

    /** 当前是否已持有 cert(有 key + 有 cert)。 */
    fun isEnrolled(): Boolean = deviceKey != null && store.cert() != null

    /**
     * 确认持有可用 cert,需要时向网关注册。返回 null = 已就绪或无需续签;非 null = 已归类的失败。
     * 网关全部不可达时抛出 [GatewayException.AllUnreachable]。
     *
     * 已有 cert 时由 [RenewSchedule] 按 [isStartup]、距上次续签的时长和 TTL 决定是否续签。
     */
    suspend fun ensureEnrolled(gateway: GatewayClient, session: Session, isStartup: Boolean): DeviceBindingError? {
        // With no key this returns NoDeviceKey, carrying the store's recorded key failure or a
        // fixed fallback text.
        val key = deviceKey ?: return DeviceBindingError.NoDeviceKey(store.keyFailureDetail() ?: "device key unavailable (no recorded cause)")
        // 已撤销的设备不再注册。
        store.revokedReason()?.let { return DeviceBindingError.Revoked(it) }

        // A missing last renewal gives Long.MAX_VALUE, the largest possible elapsed time. A clock
        // that moved backwards gives 0, not a negative value: last=5000 and now=1000 yield elapsed
        // 0.
        val ttl = RenewSchedule.safeTtlMs(store.ttlMs())
        val last = store.lastRenewMs()
        val elapsed = if (last == null) Long.MAX_VALUE else (now() - last).coerceAtLeast(0)
        // Only whether a cert is stored is checked here; its expiry is left to the renew schedule.
        val haveUsableCert = store.cert() != null
        // 已有 cert 且不到续签时机则不发请求。
        if (haveUsableCert && !RenewSchedule.shouldRenew(isStartup, elapsed, ttl)) return null

        // 注册冷却期内不发请求。
        val wait = store.enrollBlockedUntilMs(now())
        // The store returns the time until which enrollment is blocked; 90_500 ms ahead reports
        // 90s left. This path does not call noteFailure, so waiting out the cooldown never extends
        // it.
        if (wait > 0L) {
            lastFailure = NoCertReason.RegisterThrottled
            lastFailureDetail = "cooldown ${(wait - now()) / 1000}s left, fails=${store.enrollFails()}"
            return DeviceBindingError.Transient("本端注册冷却中,剩 ${(wait - now()) / 1000} 秒(连续失败 ${store.enrollFails()} 次)")
        }

        return try {
            val chain = key.attestationChain()
            // The request carries the device public key, the platform, the device name and the
            // key's attestation chain.
            val certEnc = gateway.registerDevice(session, key.publicKey(), plat, deviceName, chain)
            // 用设备密钥解 cert_enc → {cert, exp, sign_pub, skid}。
            val inner = DeviceCertCrypto.openCertEnc(certEnc, key, key.kidBytes())
            val bodyObj = json.parseToJsonElement(inner.decodeToString()).jsonObject
            // Every missing or invalid field below goes through noteFailure, so it counts toward
            // enrollment backoff and returns Transient.
            val cert = bodyObj.str("cert") ?: run {
                noteFailure("cert_enc missing cert"); return DeviceBindingError.Transient("cert_enc 缺 cert")
            }
            val signPubB64 = bodyObj.str("sign_pub") ?: run {
                noteFailure("cert_enc missing sign_pub"); return DeviceBindingError.Transient("cert_enc 缺 sign_pub")
            }
            val signKeys = store.signKeys()
            // runCatching turns any base64 decode error into null.
            val signPub = runCatching { CryptoPrimitives.base64Decode(signPubB64) }.getOrNull()
                ?: run { noteFailure("sign_pub bad base64"); return DeviceBindingError.Transient("sign_pub 非法 base64") }
            // Only a 32-byte signing public key is accepted.
            if (signPub.size != 32) {
                noteFailure("sign_pub len ${signPub.size}"); return DeviceBindingError.Transient("sign_pub 长度 ${signPub.size}")
            }
            // sign_pub 按 skid 记入签名公钥表;服务端声明的 skid 必须与之相符。
            val learnedSkid = signKeys.learn(signPub)
            // When the body has no skid the learned one is accepted unchecked; a mismatch aborts
            // before anything is persisted.
            bodyObj.str("skid")?.let { claimed ->
                if (claimed != learnedSkid) {
                    noteFailure("skid mismatch"); return DeviceBindingError.Transient("skid 与 sign_pub 不符")
                }
            }
            // The TTL comes from exp and is null when exp is missing or not numeric.
            val persistError = store.saveEnrollment(cert, signKeys, now(), ttlFrom(bodyObj.str("exp")))
            if (persistError != null) {
                // 落库失败不能当成注册成功。
                noteFailure("persist failed: $persistError"); return DeviceBindingError.Transient("$persistError —— 拒绝当成注册成功")
            }
            // 注册成功:清失败状态、注册冷却和密钥失败记录。
            lastFailure = NoCertReason.Never
            // Clearing the cooldown and key failure records here means the next ensureEnrolled
            // starts with no backoff.
            lastFailureDetail = ""
            lastFailureBlocksDegrade = false
            store.clearEnrollCooldown()
            store.clearKeyFailure()
            null
        } catch (e: GatewayException.Http) {
            // Classification can mark the device revoked or set the degrade block before the error
            // is returned.
            val err = classifyAndApply(e.status, e.errorCode, e.reason)
            // session 过期不推进注册退避。
            noteFailure(
                "http ${e.status}${e.errorCode?.let { " $it" } ?: ""}",
                recordAsEvidence = err !is DeviceBindingError.SessionExpired,
            )
            err
        } catch (e: DeviceCertCrypto.DecryptionFailed) {
            // A cert_enc that the device key cannot open counts as a failure and advances backoff.
            noteFailure("cert_enc undecryptable")
            DeviceBindingError.Transient("cert_enc 解不开")
        } catch (e: GatewayException.AllUnreachable) {
            // 从未到达服务端时不推进退避。
            noteFailure("AllUnreachable: ${e.message}", recordAsEvidence = !e.neverReached)
            // The exception is rethrown to the caller after being noted, as the contract in the
            // KDoc states.
            throw e
        } catch (e: GatewayException) {
            // This catch comes after the Http and AllUnreachable subtypes, so it only receives
            // other GatewayException kinds.
            noteFailure("${e::class.simpleName}: ${e.message ?: "-"}")
            DeviceBindingError.Transient("${e::class.simpleName}: ${e.message ?: "-"}")
        }
    }

    /**
     * 拉配置。用已存 cert 构 v2 信封发 fetch;无 cert 时带设备公钥和无 cert 原因发出。
     *
     * - 返回 null 时原因见 [noConfigReason]。
     * - 设备已撤销 → 抛 [DeviceRevokedException]。
     * - HTTP 错误归类落库后原样抛出。
     * - 解信封用的签名公钥按 skid 查表;仅无 cert 且服务端标记 grace 时才可用信封自带的 sign_pub。
     */
    suspend fun fetchConfig(gateway: GatewayClient, session: Session, coreVersion: String): String? {
        val key = deviceKey ?: run {
            // 无设备密钥:上报一次后返回 null。
            reportNoDeviceKeyOnce(gateway, session, coreVersion)
            // No request with a cert is possible without a key, so this returns before the revoked
            // check.
            noConfigReason = NoConfigReason.NoDeviceKey
            return null
        }
        // Revocation is checked before any fetch request, so a revoked device sends nothing
        // further.
        store.revokedReason()?.let { throw DeviceRevokedException(it) }
        // 设备身份曾丢失:上报一次,不阻断拉取;发出后清标记。
        if (store.identityLost()) reportIdentityLostOnce(gateway, session, coreVersion)

        val certOrNull = store.cert()
        // After LimitReached with no cert, no degraded request is sent at all.
        if (certOrNull == null && lastFailureBlocksDegrade) { noConfigReason = NoConfigReason.DeviceLimitReached; return null }

        // 每次拉取生成一把临时密钥接收信封。
        val clientEph = SoftwareDeviceKey.generate()
        val env = try {
            if (certOrNull != null) {
                gateway.fetchConfigV2(session, certOrNull, clientEph.publicKey(), coreVersion)
            } else {
                // In the degraded request the cert is an empty string, and the device public key,
                // platform, app version and a no-cert report are added.
                gateway.fetchConfigV2(session, "", clientEph.publicKey(), coreVersion,
                    key.publicKey(), plat, appVersion, noCertReport())
            }
        } catch (e: GatewayException.Http) {
            // HTTP errors are classified first so that revocation and the degrade block are
            // recorded even though the exception still reaches the caller.
            classifyAndApply(e.status, e.errorCode, e.reason)
            throw e
        }
        noConfigReason = null

        // The envelope's skid bytes are base64-encoded to match the keys used by the signing key
        // table.
        val skid = CryptoPrimitives.base64Encode(env.skid)
        val signKeys = store.signKeys()
        // The key sent inside the envelope is allowed only when there is no cert and the server
        // set grace; otherwise only the table lookup by skid counts.
        val picked = pickSignKey(signKeys.resolve(skid), env.grace && certOrNull == null, env.signPubFromWire)
        val keySrc = picked?.source ?: "无"
        val signPub = picked?.key
            ?: run {
                // The hint names the first matching case: a cert is held (no hint), no grace,
                // grace without sign_pub, or sign_pub of the wrong length.
                val graceHint = if (certOrNull != null) "" else if (!env.grace) " —— 无证书但服务端未标记 grace(插件版本过旧?)" else if (env.signPubFromWire == null) " —— grace 但缺 sign_pub" else " —— grace 的 sign_pub 长度 ${env.signPubFromWire.size}(应为 32)"
                throw DeviceConfigV2.DecryptionFailed("skid 不在签名公钥表里(信封=${skid.take(12)}… 表内=${signKeys.knownSkids().map { it.take(12) }})$graceHint")
            }
        // The diagnostic string shows only the prefixes of the skid and cert and is appended to
        // any decryption error message.
        val diag = "skid=${skid.take(12)}… 钥来源=$keySrc 表内${signKeys.knownSkids().size}把 cert=${certOrNull?.take(10) ?: "无(降级档)"}…"
        val plain = try {
            DeviceConfigV2.decrypt(env, key, clientEph, signPub).decodeToString()
        } catch (e: DeviceConfigV2.DecryptionFailed) {
            throw DeviceConfigV2.DecryptionFailed("${e.message} [$diag]")
        }
        // Empty plaintext is raised as an error instead of being returned as an empty config.
        if (plain.isEmpty()) error("v2 解出空明文 —— 不应发生,拒绝当成空配置继续")
        return plain
    }

    /**
     * 经无 cert 的 fetch 上报一个原因。每个原因在本进程内只报一次;发送失败也视为已报。
     * 返回本次是否发出。
     */
    private suspend fun reportDoomed(gateway: GatewayClient, session: Session, coreVersion: String,
                                     reason: NoCertReason, detail: String): Boolean {
        // Set.add returns false for a reason already present, so each reason is sent at most once
        // per instance. runCatching swallows send failures, and the reason still counts as
        // reported.
        if (!reportedOnce.add(reason)) return false
        runCatching {
            val clientEphPub = SoftwareDeviceKey.generate().publicKey()
            gateway.fetchConfigV2(session, "", clientEphPub, coreVersion, null, plat, appVersion,
                NoCertReport(reason, detail, plat, appVersion))
        }
        return true
    }

    /** 上报设备身份丢失;发出后清除标记。 */
    private suspend fun reportIdentityLostOnce(gateway: GatewayClient, session: Session, coreVersion: String) {
        val reason = NoCertReason.IdentityLost
        val detail = store.identityLostDetail() ?: store.keyFailureDetail() ?: "device identity was lost and re-created"
        // The identity-lost flag is cleared only when this call sent the report; on later calls in
        // the same process the flag stays set.
        if (reportDoomed(gateway, session, coreVersion, reason, detail)) store.clearIdentityLost()
    }

    /** 上报无设备密钥。 */
    private suspend fun reportNoDeviceKeyOnce(gateway: GatewayClient, session: Session, coreVersion: String): Boolean {
        val reason = NoCertReason.NoDeviceKey
        // Unlike the identity-lost report, this leaves store flags unchanged.
        val detail = store.keyFailureDetail() ?: "device key unavailable (no recorded cause)"
        return reportDoomed(gateway, session, coreVersion, reason, detail)
    }

    // ---- 内部:错误归类 + 注册退避节流 ----

    private var lastFailure: NoCertReason = NoCertReason.Never
    private var lastFailureDetail: String = ""
    // 上次失败是否为设备名额已满;为真且无 cert 时 fetchConfig 不走降级。
    private var lastFailureBlocksDegrade: Boolean = false

    /** 记录注册失败;[recordAsEvidence] 为真时推进注册退避,否则只记原因。 */
    private fun noteFailure(detail: String, recordAsEvidence: Boolean = true) {
        // Every noted failure is recorded as RegisterFailed; only the detail text differs.
        lastFailure = NoCertReason.RegisterFailed
        lastFailureDetail = detail
        if (recordAsEvidence) store.noteEnrollFailure(now(), NoCertReason.RegisterFailed.code, detail)
        else store.noteEnrollReason(NoCertReason.RegisterFailed.code, detail)
    }

    /** 无 cert 拉配置时随请求上报的原因:身份丢失优先,其次注册冷却,否则为上次失败。 */
    private fun noCertReport(): NoCertReport {
        // Identity loss outranks cooldown and in-memory failures.
        if (store.identityLost()) return NoCertReport(
            NoCertReason.IdentityLost,
            "identity regenerated; last=${lastFailure.code}", plat, appVersion)
        val until = store.enrollBlockedUntilMs(now())
        // The cooldown branch applies only while no failure has been recorded in memory, for
        // example after a restart during cooldown.
        if (until > 0L && lastFailure == NoCertReason.Never) {
            val cd = "cooldown ${(until - now()) / 1000}s left, fails=${store.enrollFails()}"
            // 冷却中时沿用落库的上次失败原因。
            store.lastEnrollFailure()?.let { (code, detail) ->
                val reason = NoCertReason.entries.firstOrNull { it.code == code } ?: NoCertReason.RegisterFailed
                // A blank stored detail is replaced by the cooldown text; otherwise both are
                // joined, as in "http 500 | cooldown 30s left, fails=2".
                return NoCertReport(reason, if (detail.isBlank()) cd else "$detail | $cd", plat, appVersion)
            }
            return NoCertReport(NoCertReason.RegisterThrottled, cd, plat, appVersion)
        }
        return NoCertReport(lastFailure, lastFailureDetail, plat, appVersion)
    }

    /** 归类 HTTP 错误;CLEAR 类错误按当前站点记撤销并标记本机已撤。 */
    private fun classifyAndApply(status: Int, errorCode: String?, reason: String? = null): DeviceBindingError {
        val err = DeviceBindingError.classify(status, errorCode, reason)
        // This is reassigned on every classification, so any later non-limit error lifts the
        // degrade block.
        lastFailureBlocksDegrade = err is DeviceBindingError.LimitReached
        if (err.action == StateAction.CLEAR) {
            // Non-Revoked errors that require CLEAR are recorded with a null reason.
            val revokedReason = (err as? DeviceBindingError.Revoked)?.reason
            store.noteRevokedOn(currentSite(), revokedReason)
            store.markRevoked(revokedReason)
        }
        return err
    }

    /** cert 过期秒 → 距今毫秒;已过期时取一小时,缺失/非法时为 null。 */
    private fun ttlFrom(expSeconds: String?): Long? =
        expSeconds?.toLongOrNull()?.let { exp ->
            val ttl = exp * 1000 - now()
            if (ttl > 0L) RenewSchedule.safeTtlMs(ttl) else RenewSchedule.CONSERVATIVE_TTL_MS
        }

    private companion object {
        /**
         * Numbers come back as their text, so exp 5000 becomes "5000".
         */
        fun stringField(obj: JsonObject, k: String): String? = obj[k]?.jsonPrimitive?.content
    }

    // Lets the parsing code read fields as bodyObj.str("cert") while sharing the companion helper.
    private fun JsonObject.str(k: String): String? = stringField(this, k)
}
