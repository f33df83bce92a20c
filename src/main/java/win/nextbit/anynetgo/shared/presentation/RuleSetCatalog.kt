/*
 * Contract for managing rule sets: listing library and built-in sets, adding country or geosite
 * sets, removing them, downloading them into a local library and fetching a remote catalog.
 * Download, library update and catalog fetch are suspend functions, and download reports progress
 * through a Float callback and returns success as a Boolean.
 */
package win.nextbit.anynetgo.shared.presentation

interface RuleSetCatalog {
    fun usableTags(): Set<String>
    fun regionCandidates(library: Boolean): List<RegionCandidate>

    /** 本地规则集库中的规则集列表。 */
    fun libraryList(): List<RuleSetInfo>

    /** 内置规则集列表。 */
    fun builtinList(): List<RuleSetInfo>

    fun libraryCountryCodes(): List<String>

    fun librarySiteTags(): List<String>

    /** 添加国家规则集。 */
    fun addCountry(code: String)

    /** 添加 geosite 规则集（如 cn、google、youtube）。 */
    fun addGeosite(name: String, url: String)

    /** 移除规则集。 */
    fun removeRuleSet(tag: String)

    /** 从远程下载规则集到本地库。 */
    suspend fun download(
        tag: String,
        downloadSource: GeoDownloadSource,
        mirror: String,
        onProgress: (Float) -> Unit,
    ): Boolean

    /** 更新本地规则集库，返回字符串列表。 */
    suspend fun updateLibrary(
        downloadSource: GeoDownloadSource,
        mirror: String,
    ): List<String>

    /**
     * Geosite tags taken from the remote catalog, which hasCatalog reports as loaded or not.
     */
    fun catalogGeositeTags(): List<String>

    /** 目录是否已加载。 */
    fun hasCatalog(): Boolean

    /** 拉取远程目录。失败返 false。 */
    suspend fun fetchCatalog(catalogUrl: String): Boolean
}
