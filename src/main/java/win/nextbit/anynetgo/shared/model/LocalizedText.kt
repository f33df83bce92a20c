/*
 * Models a text field that JSON gives as either one string or a language-to-text object, and
 * chooses one string to show. The serializer reads either shape into single or map. resolved
 * prefers single, then a preferred language through pick, then zh, en and any value. Encoding
 * always fails.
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
import kotlinx.serialization.json.jsonPrimitive

/**
 * A field that is either a plain string or a `{lang: text}` object; read-only.
 */
@Serializable(with = LocalizedText.Serializer::class)
data class LocalizedText(val single: String? = null, val map: Map<String, String>? = null) {

    fun resolved(preferred: List<String> = emptyList()): String? {
        val s = single
        // A non-empty single wins even when a map is also present.
        if (!s.isNullOrEmpty()) return s
        val m = map
        // With no usable map this returns single unchanged, so the result may be empty or null.
        if (m.isNullOrEmpty()) return single
        return pick(m, preferred) ?: m["zh"] ?: m["en"] ?: m.values.firstOrNull()
    }

    companion object {
        /** First non-empty entry matching a preferred language, exactly or by its two-letter prefix. */
        fun pick(map: Map<String, String>, preferred: List<String>): String? {
            fun hit(key: String): String? =
                map.entries.firstOrNull { it.key.equals(key, true) && it.value.isNotEmpty() }?.value

            for (pref in preferred) {
                hit(pref)?.let { return it }
                // For example, preferred "en-US" falls back to the key "en", matched
                // case-insensitively.
                hit(pref.take(2))?.let { return it }
            }
            return null
        }
    }

    object Serializer : KSerializer<LocalizedText> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalizedText", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): LocalizedText {
            // Works only with a JSON decoder; any other decoder fails this cast.
            val element = (decoder as JsonDecoder).decodeJsonElement()
            return when (element) {
                is JsonPrimitive -> LocalizedText(single = element.contentOrNull)
                is JsonObject -> LocalizedText(map = element.mapValues { it.value.jsonPrimitive.content })
                else -> LocalizedText()
            }
        }

        /**
         * Always throws, so values of this type can be decoded but never encoded.
         */
        override fun serialize(encoder: Encoder, value: LocalizedText) = error("LocalizedText is read-only")
    }
}
