/*
 * Holds retry settings as plain data; construction throws IllegalArgumentException when limit is
 * below one.
 */
package win.nextbit.anynetgo.shared.net

/**
 * 重试预算(纯数据):尝试次数、总预算与每次重试前的等待。
 */
data class RetryBudget(
    /** 最多尝试次数(含首次);1 = 无重试。 */
    val limit: Int,
    /** 全部尝试总预算(ms)。 */
    val budgetMs: Long,
    /** 重试前的等待(ms)。 */
    val delayMs: Long = 1_200,
) {
    init {
        require(limit >= 1) { "limit 含首次,至少为 1" }
    }
}
