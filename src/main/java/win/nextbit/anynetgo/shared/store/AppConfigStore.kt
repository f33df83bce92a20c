/*
 * Picks the app config from a fresh fetch or, failing that, from the last good copy saved under a
 * per-code key, reporting which source won.
 */
package win.nextbit.anynetgo.shared.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import win.nextbit.anynetgo.shared.model.AppConfig

/**
 * 应用配置缓存：**最新成功拉取优先、失败回退缓存、皆无→null**。
 */
class AppConfigStore(private val prefs: KeyValueStore) {

    /** 解析结果。[fresh]=本次拉取成功。 */
    data class Resolved(val config: AppConfig?, val fresh: Boolean)

    /**
     * fetched 非空且可解析 → 持久化 [fetched] 为 last-good，返回新配置（fresh=true）；
     * 否则回落 last-good（fresh=false）；皆无 → null。
     */
    fun resolve(code: String?, fetched: JsonElement?): Resolved {
        val decoded = fetched?.let { AppConfig.decodeTolerant(it) }
        /**
         * The code is trimmed and lowercased, so " ABC " and "abc" share the key
         * app_config_last.abc; a null or blank code gives no key, so nothing is saved or read.
         */
        val key = code?.trim()?.lowercase()
            ?.takeIf { it.isNotEmpty() }?.let { KEY_PREFIX + it }
        if (decoded != null) {
            if (key != null) prefs.putString(key, fetched.toString())
            return Resolved(decoded, fresh = true)
        }
        /**
         * If the stored text no longer parses or decodes, the result is null rather than an
         * exception.
         */
        val cached = key?.let { prefs.getString(it) }?.let {
            runCatching { AppConfig.decodeTolerant(Json.parseToJsonElement(it)) }.getOrNull()
        }
        return Resolved(cached, fresh = false)
    }

    private companion object {
        const val KEY_PREFIX = "app_config_last."
    }
}
