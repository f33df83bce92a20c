/*
 * Decodes a theme colour from JSON in either of two shapes into one value type. A custom
 * serializer reads the raw JsonElement and branches on its kind, and encoding is refused.
 */
package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A theme colour: either a plain string (one [value] for both modes) or a `{value, light, dark}` object; read-only.
 */
@Serializable(with = ThemeColorSpec.Serializer::class)
data class ThemeColorSpec(val value: String? = null, val light: String? = null, val dark: String? = null) {

    object Serializer : KSerializer<ThemeColorSpec> {
        /**
         * The descriptor declares a string primitive, but deserialize reads the raw element, so
         * object input is accepted anyway.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ThemeColorSpec", PrimitiveKind.STRING)

        /**
         * For a primitive, contentOrNull gives null for JSON null, and numbers or booleans come
         * through as their text in value. Arrays give an all-null spec.
         */
        override fun deserialize(decoder: Decoder): ThemeColorSpec {
            // Only works under the Json format; any other decoder fails the cast.
            return when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
                is JsonPrimitive -> ThemeColorSpec(value = element.contentOrNull)
                is JsonObject -> {
                    // Inside an object only string primitives count; a number, a nested value or
                    // an absent key gives null for that part.
                    fun part(key: String) = (element[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ThemeColorSpec(part("value"), part("light"), part("dark"))
                }
                else -> ThemeColorSpec()
            }
        }

        /**
         * Encoding always throws, so this type cannot be written back through this serializer.
         */
        override fun serialize(encoder: Encoder, value: ThemeColorSpec) = error("ThemeColorSpec is read-only")
    }
}
