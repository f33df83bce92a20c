package win.nextbit.anynetgo.shared.presentation

/**
 * 跨平台抽象的 Geo 数据库存储接口，由各平台实现。
 */
interface GeoStore {
    /**
     * When origin is None there is no database, so fileInfo() returns null.
     */
    val origin: GeoOrigin
    val statusLabel: String
    val isAvailable: Boolean

    /** 用户自定义镜像下载链接。 */
    var sourceUrl: String

    /** 数据库文件元信息（大小 + 构建时间）；无数据库/未获取到时返回 null。 */
    fun fileInfo(): GeoFileInfo?

    /** 从 [url] 下载数据库到本地。 */
    suspend fun update(url: String): Result<Unit>

    fun remove()

    /**
     * 批量预解析一组 host → 国家缓存（异步），使后续同步 [countryForHost] 命中缓存。
     */
    suspend fun resolveHosts(hosts: List<String>)

    /**
     * 查询某个域名解析后的 IP 所属国家。
     * 同步读预解析缓存；未预解析/未命中 → null。
     */
    fun countryForHost(host: String): String?
}
