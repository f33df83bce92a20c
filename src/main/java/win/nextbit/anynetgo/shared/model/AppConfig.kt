/*
 * AppConfig is a serializable tree of configuration sections, each nullable with a null default,
 * so JSON that leaves a section out still decodes. decodeTolerant is the entry point for untrusted
 * input. It first passes the raw tree through TolerantJson.sanitize with this class's descriptor
 * and the SHAPES reshaping rules. It then requires the result to be an object and decodes it with
 * ApiJson.lenient.
 */
package win.nextbit.anynetgo.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import win.nextbit.anynetgo.shared.util.ApiJson
import win.nextbit.anynetgo.shared.util.TolerantJson

// App configuration; every section is optional.
@Serializable
data class AppConfig(
    val site: Site? = null,
    val theme: Theme? = null,
    val support: Support? = null,
    val geo: Geo? = null,
    val dns: Dns? = null,
    val panel: Panel? = null,
    val features: Features? = null,
    val ua: String? = null,
    val update: Update? = null,
    val uiBase: String? = null,
    val uiPages: List<UiPage>? = null,
) {
    @Serializable data class Site(
        val name: LocalizedText? = null,
        val description: Map<String, String>? = null,
        val logo: String? = null,
        val logoLogin: String? = null,
    )

    @Serializable data class Theme(
        val mode: String? = null,
        val primary: ThemeColorSpec? = null,
        val palette: Map<String, String>? = null,
        val colors: Map<String, ThemeColorSpec>? = null,
        val loginBackground: String? = null,
    )

    @Serializable data class Support(
        val customerService: Embed? = null,
        val qr: Embed? = null,
        val referralImage: String? = null,
        val referralURL: String? = null,
    ) {
        @Serializable data class Embed(val type: String? = null, val value: String? = null)
    }

    @Serializable data class Geo(val mirrorBase: String? = null, val catalogURL: String? = null)
    @Serializable data class Dns(val force: Boolean? = null, val forceServer: String? = null)
    @Serializable data class Update(val manifestUrls: List<String>? = null)

    @Serializable data class Panel(
        val enabled: Boolean? = null,
        val url: String? = null,
        val urls: List<String>? = null,
        val openMode: String? = null,
        val pages: PageSwitches? = null,
    )

    /**
     * id and path have no defaults, unlike every other field in these classes, so each page entry
     * must carry both to decode.
     */
    @Serializable data class UiPage(
        val id: String,
        val path: String,
        val commerce: Boolean? = null,
    )

    @Serializable data class Features(
        val siteReachability: Boolean? = null,
    )

    // Shown only when `siteReachability` is explicitly true.
    val showsSiteReachability: Boolean get() = features?.siteReachability == true

    companion object {
        /**
         * Rules are keyed by the serial name of each custom serializer's descriptor, and each
         * lambda returns a reshaped element or null. For LocalizedText, {"en":"Hi","n":3} becomes
         * {"en":"Hi"}, and a bare number 3 becomes null because it is not a string.
         */
        private val SHAPES: Map<String, (JsonElement) -> JsonElement?> = mapOf(
            LocalizedText.Serializer.descriptor.serialName to { e: JsonElement ->
                when (e) {
                    is JsonPrimitive -> e.takeIf { it.isString }
                    is JsonObject -> JsonObject(e.filterValues { it is JsonPrimitive && it.isString })
                    else -> null
                }
            },
            PageSwitches.Serializer.descriptor.serialName to { e: JsonElement ->
                when {
                    e is JsonObject -> e
                    // Only an empty array is accepted besides an object, so [] passes through
                    // unchanged while ["a"] maps to null.
                    e is JsonArray && e.isEmpty() -> e
                    else -> null
                }
            },
            ThemeColorSpec.Serializer.descriptor.serialName to { e: JsonElement ->
                when (e) {
                    is JsonPrimitive -> e.takeIf { it.isString }
                    is JsonObject -> JsonObject(
                        e.filter { (k, v) -> k in COLOR_PARTS && v is JsonPrimitive && v.isString }
                    )
                    else -> null
                }
            },
        )

        // Keys a color object may carry.
        private val COLOR_PARTS = setOf("value", "light", "dark")

        // Lenient decode: sanitizes the tree against the descriptor and SHAPES first;
        // returns null unless the sanitized result is an object.
        fun decodeTolerant(data: JsonElement): AppConfig? {
            val element = TolerantJson.sanitize(data, serializer().descriptor, SHAPES)
            // A top-level array or primitive, after sanitising, returns null here instead of
            // reaching the decoder.
            val clean = element as? JsonObject ?: return null
            return ApiJson.lenient.decodeFromJsonElement(serializer(), clean)
        }
    }
}
