/*
 * Test states for the front proxy. Success holds the latency in milliseconds, and Failure holds an
 * error message.
 */
package win.nextbit.anynetgo.shared.presentation

/** 前置代理测试结果（Idle/Testing/Success(ms)/Failure）。 */
sealed interface FrontProxyTest {
    data object Idle : FrontProxyTest
    data object Testing : FrontProxyTest
    data class Success(val ms: Int) : FrontProxyTest
    data class Failure(val message: String) : FrontProxyTest
}
