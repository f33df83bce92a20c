package win.nextbit.anynetgo.shared.update

/** Installer boundary; implemented per platform. */
interface UpdateInstaller {
    /**
     * Downloads [url], verifies [size]/[sha256], then hands the file to
     * the OS installer. Progress 0f..1f on the download phase; returns
     * failure if verification fails.
     *
     * [freshStart]: an explicit re-download must not reuse bytes from a
     * previous payload.
     *
     * [minSpeedBytesPerSec]: 单源慢速探测。null = 无下限;
     * 非 null 时速度低于下限 → 以 [SLOW_FAILURE_MARKER] 前缀失败。
     *
     * [quickFail]:此前已判定失败的资产直接失败,不再下载。
     */
    suspend fun downloadAndInstall(
        url: String,
        size: Long,
        sha256: String,
        onProgress: (Float) -> Unit,
        freshStart: Boolean = false,
        minSpeedBytesPerSec: Long? = null,
        quickFail: Boolean = false,
    ): Result<Unit>

    /** A verified download for the exact [url]+[size] still exists
     *  locally — the caller may skip straight to [installDownloaded]. */
    fun isDownloaded(url: String, size: Long): Boolean

    /** Same as [isDownloaded], but the record must also match [sha256].
     *  The default implementation ignores the hash. */
    fun isDownloaded(url: String, size: Long, sha256: String): Boolean = isDownloaded(url, size)

    /** Installs the previously verified payload for [url]+[size]
     *  without re-downloading it. Fails if the record is missing, in
     *  which case the caller falls back to [downloadAndInstall]. */
    suspend fun installDownloaded(url: String, size: Long): Result<Unit>

    /** Same as [installDownloaded], with the record also compared
     *  against [sha256]. The default implementation ignores the hash. */
    suspend fun installDownloaded(url: String, size: Long, sha256: String): Result<Unit> = installDownloaded(url, size)

    /**
     * Shared so that implementations and callers use the same prefix. A failure message starting
     * with it means the download speed fell below minSpeedBytesPerSec, which is distinct from a
     * size or sha256 verification failure. It can only appear when a non-null floor was passed.
     */
    companion object {
        /** [downloadAndInstall] 的慢速失败前缀。 */
        const val SLOW_FAILURE_MARKER = "too-slow:"
    }
}
