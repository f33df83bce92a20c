/*
 * Defines a synchronous string key-value contract used by AppConfigStore; putStringDurable
 * defaults to a plain put that reports success.
 */
package win.nextbit.anynetgo.shared.store

/**
 * 轻量同步 KV 存储抽象。
 */
interface KeyValueStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String)

    fun remove(key: String)

    /**
     * 以**同步持久提交**语义写入，失败返回 false。默认回落 `putString+true` 供内存实现。
     */
    fun putStringDurable(key: String, value: String): Boolean {
        putString(key, value)
        return true
    }
}
