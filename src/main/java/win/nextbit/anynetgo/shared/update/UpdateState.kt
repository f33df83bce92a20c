package win.nextbit.anynetgo.shared.update

/** Result of the latest update probe against the channel manifest. */
sealed interface UpdateState {
    /** A newer build exists. */
    data class Available(
        val version: String,
        val build: Int,
        val url: String,
        val notes: String,
        val mandatory: Boolean,
        /** From the manifest; 0 = unknown. */
        val size: Long = 0L,
        /** Manifest SHA256 for the exact downloadable package; blank when absent. */
        val sha256: String = "",
        /** 其它可用的镜像地址。 */
        val mirrors: List<String> = emptyList(),
    ) : UpdateState

    /** Running the latest published build. */
    data object UpToDate : UpdateState

    /** A newer version exists but in-app install is unavailable.
     *  [url] opens the store listing. */
    data class StoreUpdate(val url: String) : UpdateState

    /** Couldn't read the manifest. */
    data object Unknown : UpdateState
}
