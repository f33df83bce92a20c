@file:JvmName("JsonTreeKt")

package win.nextbit.anynetgo.shared.config

import kotlin.text.CharCategory

internal fun Any?.asObject(): MutableMap<String, Any?>? =
    @Suppress("UNCHECKED_CAST") (this as? MutableMap<String, Any?>)

internal fun Any?.asArray(): MutableList<Any?>? =
    @Suppress("UNCHECKED_CAST") (this as? MutableList<Any?>)

internal fun Any?.asText(): String? = this as? String

/**
 * A Long outside the Int range wraps when narrowed by toInt.
 */
internal fun Any?.asInt(): Int? = when (this) {
    is Int -> this
    is Long -> this.toInt()
    else -> null
}

/**
 * A single non-map element makes the whole result null; map keys are not checked to be strings.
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
 * Trims only spaces, tabs and Unicode space separators; newlines are kept.
 */
internal fun String.trimSwiftSpaces(): String = this.trim(
    { ch -> ch == ' ' || ch == '\t' || ch.category == CharCategory.SPACE_SEPARATOR },
)
