package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Panel page switches: page key → shown. Given as an object; an empty array means no switches; read-only.
 */
@Serializable(with = PageSwitches.Serializer::class)
data class PageSwitches(val map: Map<String, Boolean> = emptyMap()) {

    object Serializer : KSerializer<PageSwitches> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PageSwitches")

        override fun deserialize(decoder: Decoder): PageSwitches {
            // Only works under the Json format; any other decoder fails the cast.
            val obj = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject ?: return PageSwitches()
            // Values that are not booleans are left out, so their pages count as switched off.
            return PageSwitches(obj.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { k to it } }.toMap())
        }

        override fun serialize(encoder: Encoder, value: PageSwitches) = error("PageSwitches is read-only")
    }
}
