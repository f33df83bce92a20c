/*
 * Maps a failure to a user-facing Chinese message: HTTP statuses get fixed texts, while other
 * errors split into a connection failure or a generic failure.
 */
package win.nextbit.anynetgo.shared.gateway

import win.nextbit.anynetgo.shared.net.RetryBudgetExceeded
import win.nextbit.anynetgo.shared.net.RetryPolicy

object GatewayErrorMessage {
    fun key(e: Throwable?, emailScene: Boolean = false): String = when (e) {
        is GatewayException.Http -> when (e.status) {
            401 -> "用户名或密码错误"
            403 -> "账号无效"
            404 -> "该邮箱未注册"
            409 -> "该邮箱已注册"
            422 -> "信息有误，请检查"
            // The email scene turns 429 into a resend-wait message.
            429 -> if (emailScene) "验证码已发送，请稍后再试" else "尝试次数过多，请稍后再试"
            else -> "服务器错误"
        }
        is RetryBudgetExceeded -> "无法连接服务器，请检查网络后重试"
        else -> if (RetryPolicy.isTransient(e)) "无法连接服务器，请检查网络后重试" else "操作失败，请重试"
    }
}
