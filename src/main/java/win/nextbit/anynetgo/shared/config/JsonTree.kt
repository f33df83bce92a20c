/*
 * Converts JSON text into nested Kotlin maps, lists and primitives and back again, so that config
 * code can edit a document as plain collections. parseObject and serialize catch every Throwable
 * and return null, which covers malformed text and a root that is not an object. The as...
 * extension helpers read values from that tree through safe casts and return null on a type
 * mismatch instead of throwing.
 */
package win.nextbit.anynetgo.shared.config

import kotlin.text.CharCategory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object JsonTree {
    fun parseObject(json: String): MutableMap<String, Any?>? {
        return try {
            val element = Json.parseToJsonElement(json)
            if (element is JsonObject) toMap(element) else null
        } catch (e: Throwable) {
            null
        }
    }

    fun serialize(root: Map<String, Any?>): String? {
        return try {
            toElement(root).toString()
        } catch (e: Throwable) {
            null
        }
    }

    private fun toMap(obj: JsonObject): MutableMap<String, Any?> {
        // LinkedHashMap keeps keys in document order, so a parse-then-serialize round trip does
        // not reorder fields.
        val result = LinkedHashMap<String, Any?>(obj.size)
        for ((key, value) in obj) {
            result[key] = toAny(value)
        }
        return result
    }

    private fun toList(arr: JsonArray): List<Any?> = arr.map { toAny(it) }

    private fun toAny(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> toMap(element)
        is JsonArray -> toList(element)
        is JsonPrimitive -> when {
            // Quoted values stay strings: "80" in quotes is the String "80", while an unquoted 80
            // becomes Long 80 and 1.5 becomes Double 1.5.
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            element.doubleOrNull != null -> element.doubleOrNull
            else -> element.content
        }
    }

    /**
     * Types without their own case, such as Float, are written as their toString text inside a
     * JSON string.
     */
    private fun toElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Map<*, *> -> buildJsonObject {
            for ((k, v) in value) {
                put(k.toString(), toElement(v))
            }
        }
        is List<*> -> buildJsonArray {
            for (v in value) add(toElement(v))
        }
        else -> JsonPrimitive(value.toString())
    }
}

internal fun Any?.asObject(): MutableMap<String, Any?>? =
    @Suppress("UNCHECKED_CAST") (this as? MutableMap<String, Any?>)

internal fun Any?.asArray(): MutableList<Any?>? =
    @Suppress("UNCHECKED_CAST") (this as? MutableList<Any?>)

internal fun Any?.asText(): String? = this as? String

/**
 * Parsed numbers arrive as Long and are narrowed with toInt.
 */
internal fun Any?.asInt(): Int? = when (this) {
    is Int -> this
    is Long -> this.toInt()
    else -> null
}

/**
 * Returns null unless every element is a map, so [{}, 1] yields null rather than a partly typed
 * list; an empty list passes.
 */
internal fun Any?.asObjectArray(): MutableList<MutableMap<String, Any?>>? {
    @Suppress("UNCHECKED_CAST")
    val arr = this as? MutableList<Any?> ?: return null
    if (arr.any { it !is MutableMap<*, *> }) return null
    @Suppress("UNCHECKED_CAST")
    return arr as MutableList<MutableMap<String, Any?>>
}

internal fun Any?.asStringArray(): List<String>? {
    val arr = this as? List<*> ?: return null
    if (arr.any { it !is String }) return null
    @Suppress("UNCHECKED_CAST")
    return arr as List<String>
}

/**
 * Trims spaces, tabs and Unicode space separators from both ends but keeps line breaks.
 */
internal fun String.trimSwiftSpaces(): String = this.trim(
    { ch -> ch == ' ' || ch == '\t' || ch.category == CharCategory.SPACE_SEPARATOR },
)
