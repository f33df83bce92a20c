/*
 * Checks TolerantJson.sanitize, which prunes a JSON element to what a serial descriptor accepts.
 * Optional fields of the wrong kind are dropped, along with unknown keys and list or map entries
 * of the wrong kind. Null comes back when a required field or a whole primitive does not fit. A
 * map of fallbacks keyed by serial name can supply a replacement for a value that fails.
 */
package win.nextbit.anynetgo.shared.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class TolerantJsonTest {
    @Serializable
    data class Rec(val id: Int, val n: String? = null)

    private fun j(s: String) = Json.parseToJsonElement(s)

    @Test
    fun sanitizeKeepsOnlyMatchingKinds() {
        val rec = Rec.serializer().descriptor
        /**
         * n is optional, so a number in it is dropped, and so is the unknown key zz.
         */
        assertEquals(j("""{"id":1}"""), TolerantJson.sanitize(j("""{"id":1,"n":2,"zz":"x"}"""), rec))
        /**
         * id is required and "1" is a string, so the whole record gives null.
         */
        assertNull(TolerantJson.sanitize(j("""{"id":"1","n":"a"}"""), rec))
        /**
         * Only entries that fit Int survive: "2" is a string, 2.5 has a fraction and 3000000000 is
         * beyond the Int range.
         */
        assertEquals(j("[1,3]"), TolerantJson.sanitize(j("""[1,"2",3,2.5,3000000000]"""), ListSerializer(Int.serializer()).descriptor))
        assertEquals(j("""{"a":true}"""), TolerantJson.sanitize(j("""{"a":true,"b":"true"}"""), MapSerializer(String.serializer(), Boolean.serializer()).descriptor))
        /**
         * 128 is out of Byte range, "ab" is two characters and a quoted number is not taken as a
         * Double; JsonNull fits only a nullable descriptor.
         */
        assertNull(TolerantJson.sanitize(j("128"), Byte.serializer().descriptor))
        assertNull(TolerantJson.sanitize(j("\"ab\""), Char.serializer().descriptor))
        assertNull(TolerantJson.sanitize(j("\"1.5\""), Double.serializer().descriptor))
        assertNull(TolerantJson.sanitize(JsonNull, String.serializer().descriptor))
        assertEquals(JsonNull, TolerantJson.sanitize(JsonNull, String.serializer().nullable.descriptor))
        /**
         * The fallback keyed by kotlin.Int replaces the string "x" with 0, even under a nullable
         * descriptor.
         */
        val zero = mapOf<String, (JsonElement) -> JsonElement?>("kotlin.Int" to { JsonPrimitive(0) })
        assertEquals(JsonPrimitive(0), TolerantJson.sanitize(j("\"x\""), Int.serializer().nullable.descriptor, zero))
    }
}
