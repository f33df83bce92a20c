package win.nextbit.anynetgo.shared.apicenter

/** 存放 [ApiStore] 那一块 JSON 的地方。 */
interface ApiCacheStorage {
    /** null 表示没有内容。 */
    fun read(): String?

    fun write(content: String)

    fun delete()
}
