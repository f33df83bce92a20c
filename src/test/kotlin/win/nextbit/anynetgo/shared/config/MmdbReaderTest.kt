/*
 * Tests the MaxMind DB reader on small databases built byte by byte: a search tree, the 16-byte
 * separator, a data section, then the metadata marker and metadata map. `str` and `map` emit MMDB
 * control bytes: type 2 strings at 0x40 plus length, or 0x5D followed by length minus 29 when the
 * length is 29 or more, and type 7 maps at 0xE0 plus the entry count. Records equal to node_count
 * mean no data. Larger records point into the data section at the record value minus node_count
 * minus 16.
 */
package win.nextbit.anynetgo.shared.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MmdbReaderTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun str(s: String): ByteArray {
        val b = s.encodeToByteArray()
        return (if (b.size < 29) bytes(0x40 or b.size) else bytes(0x5D, b.size - 29)) + b
    }
    private fun map(n: Int) = bytes(0xE0 or n)
    private fun country(key: String, iso: String) = map(1) + str(key) + map(1) + str("iso_code") + str(iso)

    /** Tree of [nodes] (left, right records), 16-byte separator, [data], marker and metadata. */
    private fun db(recordSize: Int, ipVersion: Int, nodes: List<Pair<Int, Int>>, data: ByteArray): ByteArray {
        // 24-bit records are three bytes each. 28-bit nodes are 7 bytes, with the middle byte
        // holding the left record's top nibble and the right record's top nibble.
        val tree = nodes.flatMap { (l, r) ->
            if (recordSize == 24) listOf(l shr 16, l shr 8, l, r shr 16, r shr 8, r)
            else listOf(l shr 16, l shr 8, l, ((l shr 24) shl 4) or (r shr 24), r shr 16, r shr 8, r)
        }.map { it.toByte() }.toByteArray()
        // node_count is a one-byte uint32 (0xC1), record_size and ip_version are one-byte uint16
        // (0xA1), and build_epoch is an extended uint64 whose four bytes 0x6553F100 equal the
        // 1_700_000_000 checked at 378.
        val meta = map(4) + str("node_count") + bytes(0xC1, nodes.size) + str("record_size") + bytes(0xA1, recordSize) +
            str("ip_version") + bytes(0xA1, ipVersion) + str("build_epoch") + bytes(0x04, 0x02, 0x65, 0x53, 0xF1, 0x00)
        return tree + ByteArray(16) + data + bytes(0xAB, 0xCD, 0xEF) + "MaxMind.com".encodeToByteArray() + meta
    }

    @Test
    fun looksUpCountryInV4Database() {
        // A: long-string key and a 16-byte uint128 before country; B: registered_country through a pointer to C
        val a = map(3) + str("names") + str("x".repeat(40)) + str("big") + bytes(0x10, 0x03) + ByteArray(16) { 0x7F } + str("country") + map(1) + str("iso_code") + str("US")
        // `b` is 22 bytes: the map byte, the 19-byte key and a two-byte pointer. The pointer
        // therefore targets a.size + 22, which is where `c` starts in the data section.
        val b = map(1) + str("registered_country") + bytes(0x20, a.size + 22)
        val c = map(1) + str("iso_code") + str("DE")
        // There are two nodes. Record 2 in node 0 is a miss. In node 1, 18 minus 2 minus 16 gives
        // data offset 0, which is `a`, and 18 + a.size reaches `b`. Bits 00 land on `a` (US). Bits
        // 01 land on `b`, whose only country comes from registered_country through the pointer
        // (DE).
        val r = MmdbReader.parse(db(24, 4, listOf(1 to 2, 18 to 18 + a.size), a + b + c))!!
        assertEquals(1_700_000_000L, r.buildEpochSeconds)
        assertEquals("US", r.country("1.2.3.4"))
        assertEquals("DE", r.country("64.0.0.1"))
        // 128.x starts with bit 1, which is the miss record. The other two inputs are not valid
        // IPv4 text.
        for (miss in listOf("128.0.0.1", "1.2.3", "256.1.1.1")) assertNull(r.country(miss), miss)
    }

    @Test
    fun v6DatabaseWith28BitRecordsMapsV4UnderZeroPrefix() {
        val x = country("country", "JP")
        val r = MmdbReader.parse(db(28, 6, listOf(1 to 18, 1 to 18 + x.size), x + country("country", "KR")))!!
        assertEquals("JP", r.country("8000::1"))
        assertEquals("KR", r.country("::1"))
        assertEquals("KR", r.country("0.0.0.1"))
        // "::" never reaches a data record, and the rest are malformed IPv6 text.
        for (miss in listOf("::", "1::2::3", "12345::", "1:2:3", "g::1")) assertNull(r.country(miss), miss)
    }

    @Test
    fun rejectsFilesWithoutUsableMetadata() {
        // No marker at all gives null, and metadata with only ip_version is rejected as well
        // (397).
        assertNull(MmdbReader.parse(ByteArray(64)))
        assertNull(MmdbReader.parse(bytes(0xAB, 0xCD, 0xEF) + "MaxMind.com".encodeToByteArray() + map(1) + str("ip_version") + bytes(0xA1, 4)))
    }
}
