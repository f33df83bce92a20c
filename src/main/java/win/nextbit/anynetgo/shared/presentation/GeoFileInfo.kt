package win.nextbit.anynetgo.shared.presentation

/**
 * Geo 数据库文件元信息：
 * - [sizeBytes]：文件字节数
 * - [buildEpochSeconds]：数据库构建时间（epoch 秒）；未知则 null
 */
data class GeoFileInfo(
    val sizeBytes: Long,
    val buildEpochSeconds: Long?,
)
