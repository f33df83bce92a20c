/*
 * Records one timed download from an update source, deriving its speed, a success verdict and a
 * log line.
 */
package win.nextbit.anynetgo.shared.update

/**
 * 一次对单个更新源的测速采样结果。
 * - [bytes]/[elapsedMs]:下载字节数与耗时
 * - [error]:失败原因,为 null 表示本次无错
 */
class SourceSample(
    val url: String,
    val bytes: Long = 0,
    val elapsedMs: Long = 0,
    val error: String? = null,
    /** 已下载字节数与清单声明不一致(陈旧镜像)。 */
    val sizeMismatch: Boolean = false,
) {
    /**
     * Non-positive elapsed time yields 0.0; 2048 bytes in 500 ms gives 4096.0.
     */
    val bytesPerSec: Double get() = if (elapsedMs <= 0) 0.0 else bytes * 1000.0 / elapsedMs
    /** 本次无错、长度相符且确有字节下载。 */
    fun ok(): Boolean = error == null && !sizeMismatch && bytes > 0
    /**
     * An error takes precedence over a size mismatch; otherwise the speed is shown.
     */
    override fun toString() = when {
        error != null -> "$url ✗ $error"
        sizeMismatch -> "$url ✗ 长度不符(陈旧镜像)"
        else -> "$url ${(bytesPerSec / 1024).toInt()} KB/s(${bytes}B/${elapsedMs}ms)"
    }
}
