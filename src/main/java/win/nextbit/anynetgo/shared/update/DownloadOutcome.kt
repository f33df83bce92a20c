/*
 * Models how a download ends: with a finished file path, a too-slow byte rate, or a failure
 * reason.
 */
package win.nextbit.anynetgo.shared.update

sealed interface DownloadOutcome {
    data class Done(val path: String) : DownloadOutcome
    /** 下载速度过低。 */
    data class TooSlow(val bytesPerSec: Long) : DownloadOutcome
    data class Failed(val reason: String) : DownloadOutcome
}
