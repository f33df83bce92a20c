package win.nextbit.anynetgo.shared.config

/** 节点元数据：显示名与国家/地区（两位 ISO 代码），均可缺省。 */
data class NodeMeta(val name: String? = null, val country: String? = null)
