/*
 * Classifies revoke reasons after trimming and lowercasing, so " Limit_Evicted ", blank and null
 * all count as automatic.
 */
package win.nextbit.anynetgo.shared.devicebind

/**
 * 吊销原因的自动 / 人为分类。`limit_evicted`、`limit_exceeded`、`unspecified`
 * 以及空原因视为自动；其余一律视为人为。
 */
object RevokeReason {
    /** 无原因时的规范哨兵，归入自动分支。 */
    const val UNSPECIFIED = "unspecified"

    fun isAuto(reason: String?): Boolean {
        val r = reason?.trim()?.lowercase().orEmpty()
        return r.isEmpty() || r == "limit_evicted" || r == "limit_exceeded" || r == UNSPECIFIED
    }
}
