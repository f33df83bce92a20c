package win.nextbit.anynetgo.shared.update

import kotlinx.serialization.Serializable

/** An update manifest: the release per platform key, and mirror bases for the files. */
@Serializable
data class VersionManifest(
    val platforms: Map<String, PlatformRelease> = emptyMap(),
    val mirrors: List<String> = emptyList(),
)
