package win.nextbit.anynetgo.shared.update

import kotlinx.serialization.Serializable

/** One downloadable build. */
@Serializable
data class PlatformRelease(
    val type: String = "selfdist",
    val url: String = "",
    val version: String = "",
    val build: Int = 0,
    val minBuild: Int = 0,
    val mandatory: Boolean = false,
    val sha256: String = "",
    val size: Long = 0L,
    val notes: Map<String, String> = emptyMap(),
)
