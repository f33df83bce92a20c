/*
 * Routing modes, each with a display title, an icon key and the clash mode string it maps to.
 */
package win.nextbit.anynetgo.shared.presentation

enum class RoutingMode(val title: String, val icon: String, val clashMode: String) {
    Rule("路由", "solar.branching-paths-up", "rule"),
    Global("全局", "solar.global", "global"),
    Direct("直连", "solar.square-arrow-right-up", "direct");

    /**
     * Cycles in declaration order, Rule to Global to Direct, and the modulo wraps Direct back to
     * Rule.
     */
    val next: RoutingMode get() = entries[(ordinal + 1) % entries.size]
}
