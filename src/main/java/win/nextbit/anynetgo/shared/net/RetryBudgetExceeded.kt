package win.nextbit.anynetgo.shared.net

/** 重试预算耗尽时抛出的异常。 */
class RetryBudgetExceeded : Exception("retry budget exceeded")
