/*
 * Turns a raw MMDB byte array into a country lookup. parse finds the metadata after the last
 * marker, reads the tree geometry from it and builds the reader; parse returns null if the marker
 * or any required key is missing. country calls lookup, which turns the address into bits and
 * follows one record per bit from node 0 until it leaves the tree. lookup then decodes the record
 * at the resulting offset. The bytes are only read after construction, so lookups share no mutable
 * state.
 */
package win.nextbit.anynetgo.shared.config

/**
 * Read-only MaxMind MMDB reader using only the Kotlin standard library.
 * Finds the metadata section by its marker, walks the binary search tree for
 * an address and decodes the matching data record to get the country ISO code
 * (falling back to "registered_country" when "country" is absent).
 */
class MmdbReader private constructor(
    private val bytes: ByteArray,
    private val nodeCount: Int,
    private val recordSize: Int,
    private val nodeByteSize: Int,
    private val searchTreeSize: Int,
    private val dataSectionStart: Int,
    private val ipVersion: Int,
    val buildEpochSeconds: Long?,
) {

    /**
     * Returns null when the address cannot be parsed, has no record, has neither country map, or
     * has an iso_code that is not a String.
     */
    fun country(ip: String): String? {
        val rec = lookup(ip) ?: return null
        val country = (rec["country"] as? Map<*, *>) ?: (rec["registered_country"] as? Map<*, *>) ?: return null
        return country["iso_code"] as? String
    }

    private fun lookup(ip: String): Map<*, *>? {
        val bits = addressBits(ip, ipVersion) ?: return null
        var node = 0
        for (bit in bits) {
            // Any value at or above nodeCount is a leaf, so leftover address bits are ignored once
            // one is reached.
            if (node >= nodeCount) break
            node = readNode(node, bit)
        }
        // A record equal to nodeCount means "no data"; only larger values point into the data section.
        if (node <= nodeCount) return null
        // For example, nodeCount 1000, searchTreeSize 6000 and record 1016 give offset 6016, which
        // is where dataSectionStart falls.
        val dataOffset = searchTreeSize + (node - nodeCount)
        val decoder = Decoder(bytes, dataSectionStart)
        return decoder.decode(dataOffset).first as? Map<*, *>
    }

    private fun readNode(node: Int, index: Int): Int {
        // Each node holds a left and a right record, so 24-bit nodes span 6 bytes and index 0 or 1
        // selects which record is read.
        val s = node * nodeByteSize
        fun b(off: Int) = bytes[off].toInt() and 0xff
        return when (recordSize) {
            24 -> (b(s + index * 3) shl 16) or (b(s + index * 3 + 1) shl 8) or b(s + index * 3 + 2)
            // In 28-bit nodes the middle byte at s+3 is shared: its high nibble holds the top bits
            // of the left record and its low nibble those of the right.
            28 -> if (index == 0) ((b(s + 3) and 0xf0) shr 4 shl 24) or (b(s) shl 16) or (b(s + 1) shl 8) or b(s + 2)
            else ((b(s + 3) and 0xf) shl 24) or (b(s + 4) shl 16) or (b(s + 5) shl 8) or b(s + 6)
            32 -> (b(s + index * 4) shl 24) or (b(s + index * 4 + 1) shl 16) or (b(s + index * 4 + 2) shl 8) or b(s + index * 4 + 3)
            else -> 0
        }
    }

    /** Big-endian bit list for a v4 (4 bytes) or v6 (16 bytes) address. On a
     *  v6 database a v4 address is prefixed with 96 zero bits. */
    private fun addressBits(ip: String, ipVersion: Int): List<Int>? {
        val v4 = parseV4(ip)
        if (v4 != null) {
            // Bits are taken most significant first, so byte 192 yields 1,1,0,0,0,0,0,0.
            val bits = v4.flatMap { b -> (7 downTo 0).map { b.toInt() ushr it and 1 } }
            // The 96 zero bits place the v4 address under the ::/96 branch of a v6 tree.
            return if (ipVersion == 6) List(96) { 0 } + bits else bits
        }
        val v6 = parseV6(ip) ?: return null
        return v6.flatMap { b -> (7 downTo 0).map { b.toInt() ushr it and 1 } }
    }

    private fun parseV4(ip: String): ByteArray? {
        // Strings with a colon are refused here so they go on to parseV6.
        if (ip.contains(":")) return null
        val parts = ip.split(".")
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0..3) {
            val v = parts[i].toIntOrNull() ?: return null
            if (v !in 0..255) return null
            out[i] = v.toByte()
        }
        return out
    }

    private fun parseV6(ip: String): ByteArray? {
        if (!ip.contains(":")) return null
        // For example, "2001:db8::1" splits into head [0x2001, 0xdb8] and tail [1], and the gap is
        // filled with 5 zero groups.
        val pieces = ip.split("::")
        if (pieces.size > 2) return null
        val head = parseV6Groups(pieces[0]) ?: return null
        val tail = if (pieces.size == 2) parseV6Groups(pieces[1]) ?: return null else emptyList()
        val groups = if (pieces.size == 2) {
            val fill = 8 - head.size - tail.size
            if (fill < 0) return null
            head + List(fill) { 0 } + tail
        } else head
        // Without "::" exactly eight groups are required; a dotted v4 tail fails the hex parse
        // instead.
        if (groups.size != 8) return null
        val out = ByteArray(16)
        for (i in 0..7) {
            // Each 16-bit group is stored high byte first.
            out[i * 2] = (groups[i] ushr 8).toByte()
            out[i * 2 + 1] = (groups[i] and 0xff).toByte()
        }
        return out
    }

    private fun parseV6Groups(s: String): List<Int>? {
        // An empty side of "::" counts as zero groups, so "::1" and "1::" are accepted.
        if (s.isEmpty()) return emptyList()
        val out = ArrayList<Int>()
        for (g in s.split(":")) {
            val v = g.toIntOrNull(16) ?: return null
            // This check rejects negative values and any value above 0xffff that the hex parse
            // lets through.
            if (v !in 0..0xffff) return null
            out.add(v)
        }
        return out
    }

    companion object {
        fun parse(data: ByteArray): MmdbReader? {
            val marker = byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte()) +
                "MaxMind.com".encodeToByteArray()
            // The last match is used, and the metadata begins on the byte right after it.
            val metaStart = lastIndexOf(data, marker)?.let { it + marker.size } ?: return null
            val decoder = Decoder(data, metaStart)
            val meta = decoder.decode(metaStart).first as? Map<*, *> ?: return null
            // Each of these keys must decode as a Long, or no reader is returned.
            val nodeCount = (meta["node_count"] as? Long)?.toInt() ?: return null
            val recordSize = (meta["record_size"] as? Long)?.toInt() ?: return null
            val ipVersion = (meta["ip_version"] as? Long)?.toInt() ?: return null
            // Two records per node, so record sizes 24, 28 and 32 give 6, 7 and 8 bytes.
            val nodeByteSize = recordSize * 2 / 8
            val searchTreeSize = nodeCount * nodeByteSize
            // The data section follows the search tree and a 16-byte separator.
            val dataSectionStart = searchTreeSize + 16
            return MmdbReader(
                bytes = data, nodeCount = nodeCount, recordSize = recordSize,
                nodeByteSize = nodeByteSize, searchTreeSize = searchTreeSize,
                dataSectionStart = dataSectionStart, ipVersion = ipVersion,
                buildEpochSeconds = meta["build_epoch"] as? Long,
            )
        }

        private fun lastIndexOf(hay: ByteArray, needle: ByteArray): Int? {
            if (needle.size > hay.size) return null
            // The scan runs from the end toward the start, so the first hit is the last
            // occurrence.
            for (i in (hay.size - needle.size) downTo 0) {
                var ok = true
                for (j in needle.indices) if (hay[i + j] != needle[j]) { ok = false; break }
                if (ok) return i
            }
            return null
        }
    }
}
