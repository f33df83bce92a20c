/*
 * Checks a log password, then either unlocks and starts logging in state or reports why it could
 * not.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.verifyLogPassword(auth: AuthService, password: String) {
    // A null answer from the service is handled as an unreachable server.
    when (auth.verifyLogPassword(password) ?: LogVerifyResult.Unreachable) {
        LogVerifyResult.Ok -> _state.update { it.copy(logUnlocked = true, logRunning = true) }
        LogVerifyResult.WrongPassword -> fail("密码错误，无法开启日志")
        LogVerifyResult.Unreachable -> fail("无法连接服务器，请稍后重试")
    }
}
