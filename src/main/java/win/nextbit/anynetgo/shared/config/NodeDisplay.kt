/*
 * Chooses a node's display name, falling back to its tag.
 */
package win.nextbit.anynetgo.shared.config

object NodeDisplay {
    /** 显示名：有元数据名称用名称，否则用 tag。 */
    fun name(tag: String, meta: NodeMeta?): String = meta?.name ?: tag
}
