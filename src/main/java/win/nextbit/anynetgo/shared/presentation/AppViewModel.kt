package win.nextbit.anynetgo.shared.presentation

/** Reason shown when the login session has expired. */
const val SESSION_EXPIRED = "登录已过期，请重新登录"
/** Reason shown when no gateway could be reached. */
const val GATEWAY_UNREACHABLE = "无法连接服务器，请稍后重试"
/** Reason shown when the account's device limit has been reached. */
const val DEVICE_LIMIT_REACHED = "设备数量已达上限"

/** The selector tag to use: the first group tag that is not [autoTag], else the first group tag,
 *  else the first live group that is not [autoTag], else the first live group. null = no groups
 *  at all. */
fun selectorTagFor(
    groupTags: List<String>,
    liveGroups: Map<String, String>,
    autoTag: String?,
) : String? = groupTags.firstOrNull { it != autoTag }
    ?: groupTags.firstOrNull()
    ?: liveGroups.keys.firstOrNull { it != autoTag }
    ?: liveGroups.keys.firstOrNull()

/**
 * The auto-rediscover retry delay: 5 s up to the first failure, then 5 s * 2^(streak-1),
 * clamped at 300 s.
 */
fun autoRetryStartMs(rediscoverStreak: Int): Long =
    if (rediscoverStreak <= 1) 5_000L
    else (5_000L shl (rediscoverStreak - 1).coerceAtMost(6)).coerceAtMost(300_000L)
