package win.nextbit.anynetgo.shared.presentation

/**
 * 区域下拉候选。
 *
 * [usable] 表示该区域是否可用。
 */
data class RegionCandidate(
    val code: String,
    val usable: Boolean,
)
