package win.nextbit.anynetgo.shared.config

/** 单个订阅的标签扫描结果：内容标签 + 每节点国家/名称元数据。 */
data class NodeTagsResult(
    /** nodeTags：tag → 内容标签列表。 */
    val tags: Map<String, List<String>> = emptyMap(),
    /** nodeMeta：tag → 节点元数据（名称 + 国家/地区 ISO）。 */
    val nodes: Map<String, NodeMeta> = emptyMap(),
)
