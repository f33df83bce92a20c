/*
 * Lists update channel names to try, most specific first.
 */
package win.nextbit.anynetgo.shared.update

/**
 * in-app 更新通道自适应:ABI 专用渠道优先,回落到通用渠道。
 * 候选按优先顺序返回。
 */
object UpdateChannels {
    /**
     * Null or blank abi gives only base; abi x gives base-x, then base.
     */
    fun candidates(base: String, abi: String?): List<String> =
        listOfNotNull(abi?.takeIf { it.isNotBlank() }?.let { "$base-$it" }, base)
}
