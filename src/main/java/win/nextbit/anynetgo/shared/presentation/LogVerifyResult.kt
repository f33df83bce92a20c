package win.nextbit.anynetgo.shared.presentation

/**
 * 手动日志查看前置校验结果：连通 / 密码错误 / 不可达。
 */
enum class LogVerifyResult { Ok, WrongPassword, Unreachable }
