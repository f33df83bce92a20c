/*
 * Describes one outbound node; displayName, id and transports are worked out on each access from
 * tag, meta and type rather than stored.
 */
package win.nextbit.anynetgo.shared.config

/** 节点：tag + 类型，可带内容标签与元数据。 */
data class SingBoxNode(
    val tag: String,
    val type: String,
    val server: String? = null,
    val port: Int? = null,
    /** 后端解析的内容标签。 */
    val tags: List<String> = emptyList(),
    /** 节点元数据（名称 + 国家）。 */
    val meta: NodeMeta? = null,
) {
    /** 显示名，由 [NodeDisplay] 根据 tag 与 meta 生成。 */
    val displayName: String get() = NodeDisplay.name(tag, meta)
    val id: String get() = tag
    /**
     * This follows transports, so only wireguard, hysteria2, hysteria and tuic count as UDP-only.
     */
    val isUdpOnly: Boolean get() = !transports.contains("TCP")

    /** 按协议类型支持的传输层。 */
    val transports: List<String>
        get() {
            // The type is matched case-insensitively, and unknown types default to TCP only.
            return when (type.lowercase()) {
                "shadowsocks", "socks" -> listOf("TCP", "UDP")
                "wireguard", "hysteria2", "hysteria", "tuic" -> listOf("UDP")
                else -> listOf("TCP")
            }
        }
}
