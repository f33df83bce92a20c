/*
 * Each constant pairs a stored tag string with a display title.
 */
package win.nextbit.anynetgo.shared.presentation

/**
 * 非订阅节点国旗来源：跟随节点名 / IP 库。
 */
enum class NodeFlagSource(
    val tag: String,
    val title: String,
) {
    FollowName("followName", "跟随节点名"),
    IpDatabase("ipDatabase", "IP库"),
}
