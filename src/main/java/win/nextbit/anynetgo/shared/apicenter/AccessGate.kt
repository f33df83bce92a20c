/*
 * Decides whether a domain may proceed by fetching a decrypted access payload, decoding it to
 * AccessResult, and checking its valid flag and expiry. Only online checks that pass are saved to
 * ApiStore, with the fetch time and raw text. That cache serves two paths: freshCachedDecision
 * allows without the network for up to 12 hours after a fetch, and evaluate falls back to it for
 * up to 72 hours when the fetch fails with an HTTP or network error. Each path may update result,
 * which callers read after a decision.
 */
package win.nextbit.anynetgo.shared.apicenter

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import win.nextbit.anynetgo.shared.util.ApiJson

/** 验权闸门：把「拉取+解密 → 解析 → 判定」与离线兜底收敛到一处。 */
public class AccessGate(
    private val source: AccessPayloadSource,
    private val store: ApiStore,
    private val json: Json = ApiJson.lenient,
) {
    public companion object {
        /**
         * 12 * 3600 = 43200 seconds since the cached fetch; past it, freshCachedDecision returns
         * null.
         */
        public const val REFRESH_INTERVAL_SECONDS: Long = 12L * 3600
        /**
         * 72 * 3600 = 259200 seconds, checked only when evaluate falls back after a failed fetch.
         */
        public const val GRACE_WINDOW_SECONDS: Long = 72L * 3600
    }

    /** 评估结果：放行、拒绝或无法连接。 */
    public sealed interface Decision {
        /** 放行；[usedCache] 表示走了离线缓存。 */
        public data class Allowed(val usedCache: Boolean) : Decision

        /** 拒绝；[reason] 供 App 提示（已友好化）。 */
        public data class Blocked(val reason: String) : Decision

        /** 瞬时故障：非业务判定，App 端应提示重试而非引导排查。 */
        public data class Unreachable(val reason: String) : Decision

        /** 拒绝原因；放行时为 null。 */
        public val deniedReason: String?
            get() = when (this) {
                is Allowed -> null
                is Blocked -> reason
                is Unreachable -> reason
            }

        /** 是否为瞬时故障（无法连接）；业务判定拒绝为 false。 */
        public val isTransient: Boolean
            get() = this is Unreachable
    }

    /** 最近一次解析出的业务结果。 */
    public var result: AccessResult? = null
        private set

    /**
     * 仅当本地离线缓存在 12h 新鲜窗内且未过期时放行；否则返回 null（表示需联网评估）。
     */
    public fun freshCachedDecision(domain: String, nowEpochSeconds: Long): Decision? {
        val cached = store.load(domain) ?: return null
        // result is set before the checks, so it holds the cached payload even when null is
        // returned.
        result = decodeOrNull(cached.payloadJson)
        if (isExpired(cached.validUntil, nowEpochSeconds)) return null
        // Example: fetched at 1000 and now 44300 gives 43300 > 43200, so null; a gap of exactly
        // 43200 still allows.
        if (nowEpochSeconds - cached.fetchedAtEpochSeconds > REFRESH_INTERVAL_SECONDS) return null
        return Decision.Allowed(usedCache = true)
    }

    /** 拉取+解密 → 解析 → 判定；成功才写入缓存。HTTP/网络失败走 72h 离线兜底，其余失败按数据异常拒绝。 */
    public suspend fun evaluate(domain: String, nowEpochSeconds: Long): Decision {
        val plain = try {
            source.fetchDecryptedJson(domain)
        } catch (e: ApiCenterException.Http) {
            return fallbackToCache(domain, nowEpochSeconds)
        } catch (e: ApiCenterException.Network) {
            return fallbackToCache(domain, nowEpochSeconds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Decision.Blocked("账号数据异常，请更新 App 或联系客服")
        }
        val payload = plain.decodeToString()
        val res = decodeOrNull(payload)
            ?: return Decision.Blocked("账号数据异常，请更新 App 或联系客服")
        this.result = res
        // Returning here before save means an invalid or expired payload never replaces the cached
        // entry.
        rejection(res, nowEpochSeconds)?.let { return it }
        // now becomes the fetch time that both windows measure from.
        store.save(CachedAccess(domain, res.validUntil, nowEpochSeconds, payload))
        return Decision.Allowed(usedCache = false)
    }

    private fun fallbackToCache(domain: String, now: Long): Decision {
        val cached = store.load(domain)
            ?: return Decision.Unreachable("无法连接服务器，请检查网络后重试")
        // Example: fetched at 0 and now 259201, so it is blocked even if validUntil lies ahead.
        if (now - cached.fetchedAtEpochSeconds > GRACE_WINDOW_SECONDS) {
            return Decision.Blocked("离线已超过有效期，请联网后重试")
        }
        if (isExpired(cached.validUntil, now)) return Decision.Blocked("账号已到期")
        // If the cached text no longer decodes, result becomes null but access is still allowed.
        this.result = decodeOrNull(cached.payloadJson)
        return Decision.Allowed(usedCache = true)
    }

    private fun rejection(r: AccessResult, now: Long): Decision? {
        if (!r.valid) return Decision.Blocked(
            friendlyReason(r.message) ?: "未找到匹配的信息",
        )
        if (isExpired(r.validUntil, now)) return Decision.Blocked("账号已到期")
        return null
    }

    /**
     * Trimmed text is used only for matching; other messages come back untrimmed, and null or
     * blank yields null so the caller uses its default.
     */
    private fun friendlyReason(message: String?): String? {
        val m = message?.trim() ?: return null
        return when (m) {
            "未找到授权", "未找到匹配的授权", "未找到匹配的授权信息" -> "未找到匹配的信息"
            "" -> null
            else -> message
        }
    }

    /**
     * A null validUntil never expires; equal to now still counts as valid.
     */
    private fun isExpired(validUntil: Int?, now: Long): Boolean = validUntil != null && validUntil < now

    /**
     * Any parse failure yields null instead of throwing.
     */
    private fun decodeOrNull(text: String): AccessResult? =
        runCatching { json.decodeFromString<AccessResult>(text) }.getOrNull()
}
