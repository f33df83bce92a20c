/*
 * Decodes subscription JSON keyed by outbound tag into per-node name and country metadata and
 * content-tag lists, with no I/O. nodes() cleans each entry's name and country, drops entries that
 * have neither, then hands the insertion-ordered map to disambiguate, which edits it in place to
 * resolve duplicate names. tags() works on its own and keeps each array's non-null primitive
 * contents. Both return an empty map when the root is not a JSON object.
 */
package win.nextbit.anynetgo.shared.config

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 订阅/缓存里 `nodeMeta`/`nodeTags` JSON → [NodeMeta]/标签 的纯解码（无 I/O）。 */
object NodeMetaDecode {

    // tag 末尾的 -<数字> 后缀（重名出站的编号）。
    private val DEDUP_SUFFIX = Regex("""-(\d+)$""")

    private val WS = Regex("\\s+")

    /** nodeMeta → 节点元数据。name 去国旗/压空白；country 校验 ISO（无效丢弃）；重名消歧。 */
    fun nodes(element: JsonElement?): Map<String, NodeMeta> {
        val root = element as? JsonObject ?: return emptyMap()
        val out = LinkedHashMap<String, NodeMeta>(root.size)
        for ((tag, v) in root) {
            val obj = v as? JsonObject ?: continue
            // Only JSON string primitives count, so numeric or boolean names become null; after
            // NodeCountry.stripFlag, each whitespace run (tabs, newlines) becomes one space, and
            // an empty result becomes null.
            val name = stringOf(obj["name"])?.let { NodeCountry.stripFlag(it) }?.replace(WS, " ")?.takeIf { it.isNotEmpty() }
            // 国家：须为两位 ISO 代码，无效丢弃
            val country = countryOf(obj["country"])
            val meta = NodeMeta(name = name, country = country)
            // Entries with neither name nor country get no key at all, so callers cannot tell them
            // apart from tags missing in the JSON.
            if (meta.name == null && meta.country == null) continue
            out[tag] = meta
        }
        return disambiguate(out)
    }

    // 重名消歧：重名的 name 按原 tag 末位 -<数字> 后缀拼回；若仍撞名，
    // 除首个外置 null → displayName 回落 tag、不引入新重名。
    private fun disambiguate(m: LinkedHashMap<String, NodeMeta>): Map<String, NodeMeta> {
        // This is recomputed after the suffix pass, because appending suffixes can clear some
        // duplicates and leave others.
        fun dupNames(): Set<String> =
            m.values.mapNotNull { it.name }.groupingBy { it }.eachCount().filterValues { it > 1 }.keys

        val first = dupNames()
        if (first.isEmpty()) return m
        for ((tag, meta) in m) {
            val name = meta.name ?: continue
            if (name !in first) continue
            // For example, two entries named "HK" under tags "hk-1" and "hk-2" become "HK-1" and
            // "HK-2"; a tag with no trailing -digits keeps its name unchanged.
            val suffix = DEDUP_SUFFIX.find(tag)?.value ?: continue
            // Skipping names that already end in the suffix prevents results like "HK-1-1".
            if (!name.endsWith(suffix)) m[tag] = meta.copy(name = name + suffix)
        }
        val still = dupNames()
        if (still.isNotEmpty()) {
            val seen = HashSet<String>()
            for ((tag, meta) in m) {
                val name = meta.name ?: continue
                // seen.add returns false from the second occurrence on, so the first entry in
                // insertion order keeps the name and later ones lose it.
                if (name in still && !seen.add(name)) m[tag] = meta.copy(name = null)
            }
        }
        return m
    }

    private fun stringOf(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun countryOf(e: JsonElement?): String? =
        stringOf(e)?.trim()?.uppercase()?.takeIf { it.length == 2 && NodeCountry.isIsoCode(it) }

    /** `nodeTags` JSON → tag→内容标签。值非数组的项跳过；非对象→空。 */
    fun tags(element: JsonElement?): Map<String, List<String>> {
        val root = element as? JsonObject ?: return emptyMap()
        val out = LinkedHashMap<String, List<String>>(root.size)
        for ((tag, v) in root) {
            val arr = v as? JsonArray ?: continue
            // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; nested arrays and
            // objects are dropped, and numbers or booleans are kept as their text.
            out[tag] = arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
        }
        return out
    }

}
