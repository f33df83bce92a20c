package win.nextbit.anynetgo.shared.presentation

/** 数据库来源：已下载 / 内嵌 / 无数据库。 */
enum class GeoOrigin { Downloaded, Bundled, None }
