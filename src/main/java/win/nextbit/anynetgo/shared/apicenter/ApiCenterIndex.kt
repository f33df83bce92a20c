/*
 * Parses the index JSON into a list of origin strings and never throws: bad JSON or a missing
 * origins field gives an empty list, and blank entries are dropped after trimming.
 */
package win.nextbit.anynetgo.shared.apicenter

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** OSS 索引文件 `{"origins": [...]}`。 */
object ApiCenterIndex {
    @Serializable
    private class Index(val origins: List<String> = emptyList())

    /** 索引里的非空地址（去首尾空白）；无法解析时为空列表。 */
    fun parse(text: String, json: Json): List<String> =
        runCatching { json.decodeFromString(Index.serializer(), text).origins }.getOrDefault(emptyList())
            .map { it.trim() }.filter { it.isNotEmpty() }
}
