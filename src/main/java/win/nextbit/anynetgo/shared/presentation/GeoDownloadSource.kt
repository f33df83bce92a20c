package win.nextbit.anynetgo.shared.presentation

/**
 * 数据库「更新」下载源。
 * Official = GitHub 官方；Mirror = 用户自定义镜像链接。
 */
enum class GeoDownloadSource(
    val tag: String,
    val title: String,
) {
    /**
     * tag is the identifier; title is the label shown to the user.
     */
    Official("official", "GitHub 官方"),
    Mirror("mirror", "自定义镜像"),
}
