/*
 * Holds at most one cached string in a field, so each write replaces the previous content and
 * nothing survives this object.
 */
package win.nextbit.anynetgo.shared.apicenter

/**
 * 纯内存实现：进程结束即丢。
 */
class InMemoryApiCacheStorage : ApiCacheStorage {
    private var content: String? = null

    override fun read(): String? = content

    override fun write(content: String) {
        this.content = content
    }

    override fun delete() {
        // After delete, read returns null until the next write.
        content = null
    }
}
