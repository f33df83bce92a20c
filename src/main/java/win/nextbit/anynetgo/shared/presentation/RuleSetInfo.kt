/*
 * Metadata for one rule set: tag, size in bytes and download time.
 */
package win.nextbit.anynetgo.shared.presentation

data class RuleSetInfo(
    val tag: String,
    val sizeBytes: Long,
    val downloadedAtEpochMs: Long?,
) {
    /**
     * True exactly when a download timestamp exists.
     */
    val isDownloaded: Boolean get() = downloadedAtEpochMs != null
}
