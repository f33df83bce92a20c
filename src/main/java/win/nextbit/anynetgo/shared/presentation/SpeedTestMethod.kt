/*
 * Speed test methods, each with a lowercase tag string and a display title.
 */
package win.nextbit.anynetgo.shared.presentation

/**
 * 测速方式：[Connect] 真连接测速，[Tcp] / [Icmp] 为传统探测方式。
 */
enum class SpeedTestMethod(val tag: String, val title: String) {
    Connect("connect", "真连接测速"),
    Tcp("tcp", "TCP"),
    Icmp("icmp", "ICMP"),
}
