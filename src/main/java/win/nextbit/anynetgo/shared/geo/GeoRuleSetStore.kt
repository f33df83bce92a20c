/*
 * Stores sing-box binary rule-set (.srs) files on disk in two directories, and keeps their
 * metadata in a KeyValueStore. seed() creates the directories, copies the bundled builtin files,
 * and merges the builtin tags into the library manifest once. The manifest is one comma-joined
 * string. Per-tag keys hold the ETag, the download time and an optional custom URL. download()
 * writes into the library directory and sets the download-time key, which is what makes a library
 * tag count as downloaded. allRuleSetFiles() combines valid builtin files with downloaded library
 * files to give the paths used for rule evaluation.
 */
package win.nextbit.anynetgo.shared.geo

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import win.nextbit.anynetgo.shared.store.KeyValueStore

/**
 * sing-box 二进制规则集 (.srs) 的本地存储, 作为设备级规则的求值/命中后端.
 *
 * 纯网络/文件, 不依赖 UI 目录.
 *
 * 目录布局 (rootDir 下):
 *  - builtin/  : 内置规则集 (启动时由 App 侧提供的资源拷贝, bundleStamp 变化时刷新)
 *  - library/  : 资料库规则集 (用户可管理: 增删/手动更新)
 */
class GeoRuleSetStore(
    rootDir: File,
    private val prefs: KeyValueStore,
) {
    private val builtinDir = File(rootDir, "builtin")
    private val libraryDir = File(rootDir, "library")

    /**
     * BUILTIN pairs the fixed BUILTIN_TAGS list with builtinDir; LIBRARY pairs the manifest tags
     * with libraryDir.
     */
    enum class Source { BUILTIN, LIBRARY }

    /** 内置规则集标签写死白名单. 其它规则集放资料库按需手动下载. */
    companion object {
        val BUILTIN_TAGS = listOf("geoip-cn", "geoip-ir", "geoip-ru", "geosite-cn")
        /**
         * Value is the comma-joined manifest that libraryTags() splits, dropping blank entries.
         */
        private const val LIBRARY_KEY = "anynetgo.ruleset.library"
        private const val BUILTIN_STAMP_KEY = "anynetgo.ruleset.builtinStamp"
        // 资料库默认预置规则集已播种的哨兵: 只播种一次, 此后永不自动预置
        // (用户删了默认项/改了清单不会被重新塞进去).
        private const val LIBRARY_DEFAULTS_SEEDED_KEY = "anynetgo.ruleset.libraryDefaultsSeeded"
        // 官方公开源
        private const val OFFICIAL_GEOIP = "https://raw.githubusercontent.com/SagerNet/sing-geoip/rule-set"
        private const val OFFICIAL_GEOSITE = "https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set"

        /**
         * Per-tag keys; removeLibraryTag clears all three, so a removed tag loses its ETag,
         * download time and custom URL.
         */
        private fun etagKey(tag: String) = "anynetgo.ruleset.etag.$tag"
        private fun timeKey(tag: String) = "anynetgo.ruleset.time.$tag"
        private fun urlKey(tag: String) = "anynetgo.ruleset.url.$tag"
    }

    /** 启动播种: 内置版本戳变化时从资源拷贝; 资料库一次性补入预置默认项(按合并语义, 用户已有不覆盖/不恢复).
     *  readBundled(tag) 返回内置资源字节, App 侧实现. bundleStamp = 资源对应版本, 变了就重新拷贝覆盖. */
    fun seed(bundleStamp: String, readBundled: (String) -> ByteArray?) {
        builtinDir.mkdirs()
        libraryDir.mkdirs()
        // The stamp is saved only when every tag was readable, so a missing resource makes the
        // next seed copy everything again; files that were read are still overwritten.
        if (prefs.getString(BUILTIN_STAMP_KEY) != bundleStamp) {
            var ok = true
            for (tag in BUILTIN_TAGS) {
                val bytes = readBundled(tag)
                if (bytes == null) { ok = false; continue }
                File(builtinDir, "$tag.srs").writeBytes(bytes)
            }
            if (ok) prefs.putString(BUILTIN_STAMP_KEY, bundleStamp)
        }
        // 资料库默认预置: 一次性, 按合并语义把默认项补进现有资料库.
        // 哨兵已设后不再重塞, 用户手动删除的不会自动恢复.
        // 只补 manifest, 不在启动时预下载 .srs.
        if (prefs.getString(LIBRARY_DEFAULTS_SEEDED_KEY) == null) {
            val existing = libraryTags()
            // Existing order is kept and missing builtin tags are appended, e.g. [geosite-x,
            // geoip-cn] becomes [geosite-x, geoip-cn, geoip-ir, geoip-ru, geosite-cn].
            val merged = existing + BUILTIN_TAGS.filter { it !in existing }
            // Only rewrites when something was added, but the sentinel below is set either way, so
            // this merge runs at most once.
            if (merged.size != existing.size) prefs.putString(LIBRARY_KEY, merged.joinToString(","))
            prefs.putString(LIBRARY_DEFAULTS_SEEDED_KEY, "1")
        }
    }

    // ---------- 资料库 manifest ----------
    fun libraryTags(): List<String> =
        prefs.getString(LIBRARY_KEY)?.split(",")?.filter { it.isNotBlank() } ?: emptyList()

    fun addLibraryTag(tag: String) {
        // Lowercasing collapses case variants, e.g. "GeoIP-CN" is stored and deduplicated as
        // "geoip-cn".
        val t = tag.lowercase()
        val tags = libraryTags()
        if (t in tags) return
        prefs.putString(LIBRARY_KEY, (tags + t).joinToString(","))
    }

    fun removeLibraryTag(tag: String) {
        // Matches the tag exactly, then deletes the file and the per-tag keys so isDownloaded()
        // becomes false.
        prefs.putString(LIBRARY_KEY, libraryTags().filterNot { it == tag }.joinToString(","))
        File(libraryDir, "$tag.srs").delete()
        prefs.remove(etagKey(tag)); prefs.remove(timeKey(tag)); prefs.remove(urlKey(tag))
    }

    // ---------- 查询 / 求值 ----------
    fun tags(source: Source): List<String> =
        if (source == Source.BUILTIN) BUILTIN_TAGS else libraryTags()

    private fun dir(source: Source) = if (source == Source.BUILTIN) builtinDir else libraryDir

    private fun file(tag: String, source: Source) = File(dir(source), "$tag.srs")

    /** 是否已成功下载(资料库用) — 区分已下载 vs 仅在 manifest. */
    fun isDownloaded(tag: String): Boolean = prefs.getString(timeKey(tag)) != null

    /** 按某区域的标签分类 (geoip-<cat>/geosite-<cat>) 判断地区是否"已就绪". */
    data class RegionCandidateLocal(val code: String, val usable: Boolean)

    /**
     * Each geoip-<code> tag yields one candidate; it is usable only if every tag regionTags(code)
     * returns has a valid file in the same source, and an empty list counts as usable.
     */
    fun regionCandidates(source: Source, regionTags: (cat: String) -> List<String>): List<RegionCandidateLocal> =
        tags(source)
            .filter { it.startsWith("geoip-") }
            .map { it.removePrefix("geoip-") }
            .map { code -> RegionCandidateLocal(code, regionTags(code).all { isUsable(it, source) }) }

    /** 该标签当前来源(内置/资料库)是否有合法 .srs 可求值. */
    fun isUsable(tag: String, source: Source): Boolean = isUsable(file(tag, source))

    /** 文件存在且以 "SRS" 魔数开头; 读取出错视为不可用. */
    private fun isUsable(file: File): Boolean = runCatching {
        if (!file.exists()) return false
        val magic = ByteArray(3)
        // Any read failure, including a missing permission, is caught by runCatching and reported
        // as unusable.
        FileInputStream(file).use { it.read(magic) }
        magic.decodeToString() == "SRS"
    }.getOrDefault(false)

    /** 本地已有且有效的规则集 (tag -> 文件路径), 内置优先 + 资料库已下载, 供设备级规则求值. */
    fun allRuleSetFiles(): Map<String, String> {
        // listFiles returns null when the directory is absent, which gives an empty map.
        fun localRuleSets(dir: File) = dir.listFiles { f -> f.extension == "srs" }
            ?.filter { isUsable(it) }
            ?.map { it.nameWithoutExtension to it.absolutePath }
            ?.toMap() ?: emptyMap()
        val map = localRuleSets(builtinDir).toMutableMap()
        // Library files count only once downloaded, and because they are put after the builtin
        // ones they replace a builtin path with the same tag.
        for ((tag, path) in localRuleSets(libraryDir)) if (isDownloaded(tag)) map[tag] = path
        return map
    }

    /** 可参与规则求值的标签集合(内置优先 + 资料库已下载), UI 标"可匹配". */
    fun usableTags(): Set<String> = allRuleSetFiles().keys.toSet()

    // ---------- 地址(默认公开源 / 单条自定义覆盖) ----------
    fun customURL(tag: String): String? = prefs.getString(urlKey(tag))

    fun setCustomURL(url: String, tag: String) {
        val u = url.trim()
        // A blank value after trimming drops the override, so resolveURL falls back to the mirror
        // or the official source.
        if (u.isEmpty()) prefs.remove(urlKey(tag)) else prefs.putString(urlKey(tag), u)
    }

    private fun sourceURL(tag: String, mirror: String): String {
        // With a mirror, the tag is appended directly, e.g. <mirror>/geoip-cn.srs.
        if (mirror.isNotEmpty()) return "$mirror/$tag.srs"
        // Tags starting with geosite use the geosite base; every other tag uses the geoip base.
        val base = if (tag.startsWith("geosite")) OFFICIAL_GEOSITE else OFFICIAL_GEOIP
        return "$base/$tag.srs"
    }

    /** 解析下载源: 单条自定义(非空) > 默认源(镜像或官方). */
    fun resolveURL(tag: String, mirror: String): String? =
        customURL(tag)?.takeIf { it.isNotEmpty() } ?: sourceURL(tag, mirror)

    /** 将指定规则集下载到 library/, 返回是否有更新(304 不写文件 时为 false). */
    fun download(tag: String, url: String, onProgress: (Float) -> Unit): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 60_000; instanceFollowRedirects = true
            // Sends the saved ETag so the server can answer 304 when nothing changed.
            prefs.getString(etagKey(tag))?.let { setRequestProperty("If-None-Match", it) }
        }
        try {
            val code = conn.responseCode
            if (code == 304) return false // 服务端判定未更新(ETag 命中), 本地已是最新
            // Non-2xx codes throw IllegalStateException, which updateLibrary turns into "not
            // updated".
            if (code !in 200..299) error("下载失败($code)")
            val total = conn.contentLengthLong
            val out = ByteArrayOutputStream(if (total > 0) total.toInt() else 32_768)
            var count = 0L
            val buf = ByteArray(8192)
            var lastReport = 0L
            conn.inputStream.use { stream ->
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n); count += n
                    // Progress is reported only when the length is known, at most once per 4096
                    // bytes; for total 10000 it reports 0.41 and 0.82, then 1 at the end.
                    if (total > 0 && count - lastReport >= 4096) { lastReport = count; onProgress((count.toFloat() / total).coerceIn(0f, 1f)) }
                }
            }
            val bytes = out.toByteArray()
            // Validation happens before writing, so a bad body never replaces the existing file.
            if (bytes.size <= 4 || bytes[0] != 'S'.code.toByte() || bytes[1] != 'R'.code.toByte() || bytes[2] != 'S'.code.toByte()) {
                error("不是有效的规则集(.srs)")
            }
            libraryDir.mkdirs()
            File(libraryDir, "$tag.srs").writeBytes(bytes)
            // If no ETag header comes back, the previous ETag stays stored.
            conn.getHeaderField("ETag")?.let { prefs.putString(etagKey(tag), it) }
            prefs.putString(timeKey(tag), System.currentTimeMillis().toString())
            onProgress(1f)
            return true
        } finally { conn.disconnect() }
    }

    /** 更新资料库全部规则集, 返回成功更新的标签列表. */
    fun updateLibrary(mirror: String): List<String> {
        val updated = mutableListOf<String>()
        for (tag in libraryTags()) {
            val url = resolveURL(tag, mirror) ?: continue
            // Both a 304 and any exception count as not updated, and progress is ignored.
            if (runCatching { download(tag, url) {} }.getOrDefault(false)) updated += tag
        }
        return updated
    }

    data class RuleSetInfoLocal(val tag: String, val sizeBytes: Long, val downloadedAtEpochMs: Long?)

    /**
     * Size is 0 for a missing file; the download time is reported only for library tags.
     */
    fun list(source: Source): List<RuleSetInfoLocal> = tags(source).map { tag ->
        val f = file(tag, source)
        RuleSetInfoLocal(
            tag, if (f.exists()) f.length() else 0L,
            if (source == Source.LIBRARY) prefs.getString(timeKey(tag))?.toLongOrNull() else null,
        )
    }
}
