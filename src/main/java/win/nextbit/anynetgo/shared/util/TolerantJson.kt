package win.nextbit.anynetgo.shared.util

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Sanitizes a decoded [JsonElement] against a [SerialDescriptor] so that values of the wrong kind are
 * dropped instead of failing the decode of the whole structure.
 *
 * Returns `null` when the element itself cannot match the descriptor. Unknown object keys and invalid
 * list elements or map entries are removed; an object that ends up missing a required (non-optional)
 * field is rejected as a whole. [shapes] maps a serial name (without the nullable `?` suffix) to a
 * custom sanitizer that replaces the default handling for that type.
 */
object TolerantJson {
    fun sanitize(
        e: JsonElement,
        d: SerialDescriptor,
        shapes: Map<String, (JsonElement) -> JsonElement?> = emptyMap()
    ): JsonElement? {
        if (e is JsonNull) return if (d.isNullable) e else null
        // A custom shape replaces all default handling for the type, and its result is used
        // without further checks. It never sees JsonNull because of the check above.
        shapes[d.serialName.removeSuffix("?")]?.let { return it(e) }
        return when (d.kind) {
            StructureKind.CLASS, StructureKind.OBJECT -> {
                val obj = e as? JsonObject ?: return null
                val kept = LinkedHashMap<String, JsonElement>()
                obj.forEach { (key, value) ->
                    val idx = d.getElementIndex(key)
                    if (idx != CompositeDecoder.UNKNOWN_NAME) {
                        sanitize(value, d.getElementDescriptor(idx), shapes)?.let { kept[key] = it }
                    }
                }
                // This runs on the kept keys, so a required field whose value was dropped as
                // invalid rejects the whole object, not just that field.
                val missingRequired = (0 until d.elementsCount).any {
                    !d.isElementOptional(it) && !kept.containsKey(d.getElementName(it))
                }
                if (missingRequired) null else JsonObject(kept)
            }
            StructureKind.LIST -> {
                val arr = e as? JsonArray ?: return null
                val elementDescriptor = d.getElementDescriptor(0)
                JsonArray(arr.mapNotNull { sanitize(it, elementDescriptor, shapes) })
            }
            StructureKind.MAP -> {
                val obj = e as? JsonObject ?: return null
                val valueDescriptor = d.getElementDescriptor(1)
                // Only values are checked against element descriptor 1. Keys are copied unchanged.
                JsonObject(obj.mapNotNull { (k, v) -> sanitize(v, valueDescriptor, shapes)?.let { k to it } }.toMap())
            }
            PrimitiveKind.STRING, SerialKind.ENUM -> if (isJsonString(e)) e else null
            // Length counts UTF-16 units, so a character written as a surrogate pair (length 2) is
            // rejected.
            PrimitiveKind.CHAR -> if (isJsonString(e) && (e as JsonPrimitive).content.length == 1) e else null
            PrimitiveKind.BOOLEAN -> if (isJsonLiteral(e) && (e as JsonPrimitive).booleanOrNull != null) e else null
            PrimitiveKind.BYTE -> if (longIn(e, Byte.MIN_VALUE.toLong(), Byte.MAX_VALUE.toLong())) e else null
            PrimitiveKind.SHORT -> if (longIn(e, Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong())) e else null
            PrimitiveKind.INT -> if (longIn(e, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())) e else null
            PrimitiveKind.LONG -> if (longIn(e, Long.MIN_VALUE, Long.MAX_VALUE)) e else null
            PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> if (isJsonLiteral(e) && (e as JsonPrimitive).doubleOrNull != null) e else null
            else -> e
        }
    }

    private fun isJsonString(e: JsonElement) = e is JsonPrimitive && e.isString

    private fun isJsonLiteral(e: JsonElement) = e is JsonPrimitive && !e.isString

    /**
     * Quoted numbers fail here. Unquoted values like 1.0, or anything outside the Long range, also
     * fail. For example, 128 is rejected for BYTE.
     */
    private fun longIn(e: JsonElement, min: Long, max: Long) =
        isJsonLiteral(e) && (e as JsonPrimitive).longOrNull?.let { it in min..max } == true
}
