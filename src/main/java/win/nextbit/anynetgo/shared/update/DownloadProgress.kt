package win.nextbit.anynetgo.shared.update

/** 下载进度。total 不大于 0 时 fraction 为 0。 */
data class DownloadProgress(val downloaded: Long, val total: Long) {
    /**
     * For example, 150 of 100 bytes gives 1.0 and 50 of 100 gives 0.5.
     */
    val fraction: Float get() = if (total > 0) (downloaded.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f
}
