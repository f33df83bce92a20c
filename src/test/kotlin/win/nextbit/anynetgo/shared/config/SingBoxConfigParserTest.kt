/*
 * Tests the read-only helpers over sing-box configs: node and group extraction, and decoding of
 * the node metadata and tags. `cfg` mixes a wireguard endpoint, selector and urltest groups (one
 * empty and one with a non-string member), a node carrying tags, a direct outbound, and entries
 * with an empty tag or no type. The helpers must skip every malformed piece without throwing.
 * Inputs that are not a JSON object, or whose outbounds are not objects, give empty results.
 */
package win.nextbit.anynetgo.shared.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

class SingBoxConfigParserTest {
    private val cfg = """{"endpoints":[{"type":"wireguard","tag":"wg","server":"w.example","server_port":51820}],
"outbounds":[{"type":"selector","tag":"节点选择","outbounds":["自动选择","hk","wg"]},{"type":"urltest","tag":"自动选择","outbounds":["hk","wg"]},
{"type":"urltest","tag":"u2","outbounds":[]},{"type":"selector","tag":"流媒体","outbounds":["hk"]},{"type":"selector","tag":"bad","outbounds":["hk",1]},
{"type":"vmess","tag":"hk","server":"h.example","server_port":443,"tags":["netflix"]},{"type":"direct","tag":"direct"},{"type":"trojan","tag":""},{"tag":"untyped"}]}"""

    @Test
    fun readsNodesAndGroups() {
        // Endpoints count as nodes and come first. Direct, empty-tag and untyped outbounds are
        // left out.
        assertEquals(listOf(SingBoxNode("wg", "wireguard", "w.example", 51820), SingBoxNode("hk", "vmess", "h.example", 443, listOf("netflix"))),
            SingBoxConfigParser.nodes(cfg))
        // Every selector and urltest tag is listed, including the empty group and the malformed
        // one.
        assertEquals(listOf("节点选择", "自动选择", "u2", "流媒体", "bad"), SingBoxConfigParser.groupTags(cfg))
        assertEquals("自动选择", SingBoxConfigParser.autoGroupTag(cfg))
        // The "bad" selector also lists hk but is excluded because of its non-string member.
        assertEquals(listOf("节点选择", "流媒体"), SingBoxConfigParser.selectorGroups(cfg, "hk"))
    }

    @Test
    fun badShapesYieldNothing() {
        for (bad in listOf("not json", "[1]", """{"outbounds":[1,{"type":"urltest","tag":"a"}]}""")) {
            assertEquals(emptyList(), SingBoxConfigParser.nodes(bad), bad)
            assertEquals(emptyList(), SingBoxConfigParser.groupTags(bad), bad)
            assertNull(SingBoxConfigParser.autoGroupTag(bad), bad)
            assertEquals(emptyList(), SingBoxConfigParser.selectorGroups(bad, "a"), bad)
        }
    }

    @Test
    fun nodeMetaDecodeCleansDisambiguatesAndFeedsDisplayName() {
        // The flag emoji and the double space are removed, and the country is trimmed and
        // uppercased, while "JPN" is dropped. Duplicate names take the tag's numeric suffix (HK-1,
        // HK-2, N-2-3), or lose the name when the tag has none (B). Entries with a non-string name
        // (X) or that are not an object (Y) are dropped.
        val meta = NodeMetaDecode.nodes(Json.parseToJsonElement("""{"HK-1":{"name":"🇭🇰 Hong  Kong","country":" hk"},"HK-2":{"name":"Hong Kong"},
            "JP":{"name":"Tokyo","country":"JPN"},"A":{"name":"Dup"},"B":{"name":"Dup","country":"US"},"X":{"name":5,"country":"ZZ"},"Y":"bad","N-2":{"name":"N-2"},"N-3":{"name":"N-2"}}"""))
        assertEquals(mapOf("HK-1" to NodeMeta("Hong Kong-1", "HK"), "HK-2" to NodeMeta("Hong Kong-2"), "JP" to NodeMeta("Tokyo"),
            "A" to NodeMeta("Dup"), "B" to NodeMeta(null, "US"), "N-2" to NodeMeta("N-2"), "N-3" to NodeMeta("N-2-3")), meta)
        // displayName falls back to the tag when the metadata has no name.
        assertEquals(listOf("Hong Kong-1", "B"), listOf("HK-1", "B").map { SingBoxNode(it, "vmess", meta = meta[it]).displayName })
        // Primitive tags are stringified and null is skipped. A value that is not an array drops
        // the whole entry.
        assertEquals(mapOf("hk" to listOf("netflix", "1", "true")),
            NodeMetaDecode.tags(Json.parseToJsonElement("""{"hk":["netflix",1,true,null],"x":"no"}""")))
        assertEquals(emptyMap(), NodeMetaDecode.nodes(JsonArray(emptyList())))
    }
}
