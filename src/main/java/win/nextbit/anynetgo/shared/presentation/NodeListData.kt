/*
 * Bundles what a node list needs to render: the parsed nodes, the auto group tag and the group
 * tags, all read from one sing-box config JSON string.
 */
package win.nextbit.anynetgo.shared.presentation

import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.config.SingBoxNode

/**
 * 节点列表渲染所需的三元组。
 */
data class NodeListData(
    val nodes: List<SingBoxNode>,
    val autoTag: String?,
    val groupTags: List<String>,
) {
    companion object {
        /**
         * Makes three separate parser calls over the same JSON string, one per field, and autoTag
         * may be null.
         */
        fun fromConfig(json: String): NodeListData = NodeListData(
            nodes = SingBoxConfigParser.nodes(json),
            autoTag = SingBoxConfigParser.autoGroupTag(json),
            groupTags = SingBoxConfigParser.groupTags(json),
        )
    }
}
