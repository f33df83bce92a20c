// Stands in for the OS installer: an UpdateInstaller that downloads and verifies the package with
// SegmentedDownloader into [dir], and whose "install" only records the verified file -- nothing
// is handed to an operating system.
package stubs

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.update.DownloadOutcome
import win.nextbit.anynetgo.shared.update.SegmentedDownloader
import win.nextbit.anynetgo.shared.update.UpdateInstaller

class InstallerStub(
    private val dir: File,
    private val downloader: SegmentedDownloader = SegmentedDownloader(),
) : UpdateInstaller {
    /** A verified download: where it is and what it was checked against. */
    private class Verified(val path: String, val size: Long, val sha256: String)

    private val verified = HashMap<String, Verified>()   // url → record
    private val failed = HashSet<String>()               // urls whose download failed

    /** Files "installed", in order (what an OS installer would have been given). */
    val installed = CopyOnWriteArrayList<String>()

    override suspend fun downloadAndInstall(
        url: String,
        size: Long,
        sha256: String,
        onProgress: (Float) -> Unit,
        freshStart: Boolean,
        minSpeedBytesPerSec: Long?,
        quickFail: Boolean,
    ): Result<Unit> {
        if (quickFail && url in failed) return Result.failure(IllegalStateException("earlier download of $url failed"))
        val dest = File(dir, CryptoPrimitives.sha256(url.encodeToByteArray()).take(8).joinToString("") { "%02x".format(it) } +
            "-" + url.substringAfterLast('/').ifEmpty { "update.bin" })
        val outcome = coroutineScope {
            val watcher = launch { downloader.progress.collect { onProgress(it.fraction) } }
            downloader.download(url, dest.path, size, sha256.ifBlank { null }, freshStart, minSpeedBytesPerSec, quickFail)
                .also { watcher.cancel(); onProgress(downloader.progress.value.fraction) }
        }
        return when (outcome) {
            is DownloadOutcome.Done -> {
                synchronized(this) { verified[url] = Verified(outcome.path, File(outcome.path).length(), sha256); failed -= url }
                installDownloaded(url, size, sha256)
            }
            is DownloadOutcome.TooSlow -> Result.failure(IllegalStateException("${UpdateInstaller.SLOW_FAILURE_MARKER}${outcome.bytesPerSec}"))
            is DownloadOutcome.Failed -> {
                synchronized(this) { failed += url }
                Result.failure(IllegalStateException(outcome.reason))
            }
        }
    }

    override fun isDownloaded(url: String, size: Long): Boolean = record(url, size) != null

    override fun isDownloaded(url: String, size: Long, sha256: String): Boolean =
        record(url, size)?.takeIf { sha256.isBlank() || it.sha256.equals(sha256, ignoreCase = true) } != null

    override suspend fun installDownloaded(url: String, size: Long): Result<Unit> = installDownloaded(url, size, "")

    override suspend fun installDownloaded(url: String, size: Long, sha256: String): Result<Unit> {
        val r = record(url, size)?.takeIf { sha256.isBlank() || it.sha256.equals(sha256, ignoreCase = true) }
            ?: return Result.failure(IllegalStateException("no verified download for $url"))
        installed += r.path
        return Result.success(Unit)
    }

    /** The record for [url] when its file is still there with the expected [size] (0 = any). */
    private fun record(url: String, size: Long): Verified? = synchronized(this) { verified[url] }
        ?.takeIf { File(it.path).length() == it.size && (size <= 0 || it.size == size) }
}
