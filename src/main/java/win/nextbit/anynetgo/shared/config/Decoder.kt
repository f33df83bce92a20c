/*
 * Decodes a self-describing binary format from a byte array into Kotlin values such as strings,
 * numbers, booleans, byte arrays, HashMaps and ArrayLists. Each call reads a control byte holding
 * the type and size, then any extension bytes, then the payload. It returns the value together
 * with the offset just past what it consumed. Maps, arrays and pointers recurse, and pointers are
 * resolved relative to pointerBase.
 */
package win.nextbit.anynetgo.shared.config

import kotlin.math.min

private const val MAX_NESTING_DEPTH = 512

/**
 * Holds no mutable state, so decode can be called at any offset any number of times.
 */
internal class Decoder(
    private val bytes: ByteArray,
    private val pointerBase: Int
) {
    // Each decode() returns (value, newOffset). Return type is a Pair<Any?, Int>.
    private fun readUnsignedByte(at: Int) = bytes[at].toInt() and 0xFF

    fun decode(offset: Int): Pair<Any?, Int> = decode(offset, 0)

    private fun decode(offset: Int, depth: Int): Pair<Any?, Int> {
        // Each pointer hop and each container level adds one to depth, so a pointer cycle or very
        // deep nesting ends in an error rather than a stack overflow.
        if (depth > MAX_NESTING_DEPTH) error("Data structure nested too deeply")
        if (offset < 0 || offset >= bytes.size) throw IndexOutOfBoundsException("Offset $offset out of range")
        var off = offset
        // First byte: high 3 bits = type, low 5 bits = payload size (or marker for extended types)
        val ctrl = readUnsignedByte(off); off += 1
        var type = ctrl ushr 5
        // Type 0 marks an extended type: the next byte plus 7 gives it, so a next byte of 4 means
        // type 11 (array). This byte is read before any size-extension bytes.
        if (type == 0) {
            type = readUnsignedByte(off) + 7
            off += 1
        }
        if (type == 1) {
            // pointer
            val pss = (ctrl ushr 3) and 0x3
            val p: Int
            when (pss) {
                0 -> { p = ((ctrl and 0x7) shl 8) or readUnsignedByte(off); off += 1 }
                1 -> { p = (((ctrl and 0x7) shl 16) or (readUnsignedByte(off) shl 8) or readUnsignedByte(off + 1)) + 2048; off += 2 }
                2 -> { p = (((ctrl and 0x7) shl 24) or (readUnsignedByte(off) shl 16) or (readUnsignedByte(off + 1) shl 8) or readUnsignedByte(off + 2)) + 526336; off += 3 }
                else -> { p = (readUnsignedByte(off) shl 24) or (readUnsignedByte(off + 1) shl 16) or (readUnsignedByte(off + 2) shl 8) or readUnsignedByte(off + 3); off += 4 }
            }
            // The target's value is returned with off, the offset just past the pointer bytes, so
            // the caller resumes after the pointer rather than after the target.
            return decode(pointerBase + p, depth + 1).let { it.first to off }
        }
        var size = ctrl and 0x1F
        // Sizes 29–31 read 1–3 more big-endian bytes; for example, size 30 followed by 0x00 0x10
        // gives v = 16 and a size of 285 + 16 = 301.
        if (size >= 29) {
            val n = size - 28
            var v = 0
            repeat(n) { v = (v shl 8) or readUnsignedByte(off); off += 1 }
            size = when (size) {
                29 -> 29 + v
                30 -> 285 + v
                else -> 65821 + v
            }
        }
        if (size < 0) throw IndexOutOfBoundsException("Invalid size $size")

        return when (type) {
            2 -> {
                val s = bytes.decodeToString(off, off + size)
                s to (off + size)
            }
            3 -> {
                // double big-endian
                var v = 0L
                repeat(8) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                Double.fromBits(v) to off
            }
            4 -> { // bytes
                val b = bytes.copyOfRange(off, off + size)
                b to (off + size)
            }
            5 -> { // uint16
                var v = 0L
                repeat(min(size, 8)) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                v to off
            }
            6 -> { // uint32
                var v = 0L
                repeat(min(size, 8)) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                v to off
            }
            7 -> { // map
                val m = HashMap<String, Any?>()
                var o = off
                repeat(size) {
                    val (k, o1) = decode(o, depth + 1); o = o1
                    val (v, o2) = decode(o, depth + 1); o = o2
                    // Entries whose key is not a String are still decoded, so the offset advances
                    // past them, but they are left out of the map.
                    if (k is String) m[k] = v
                }
                m to o
            }
            8 -> { // int32
                var v = 0
                repeat(size) { v = (v shl 8) or readUnsignedByte(off); off += 1 }
                v to off
            }
            9 -> { // uint64
                var v = 0L
                repeat(min(size, 8)) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                v to off
            }
            10 -> { // uint128
                // All size bytes are consumed; shifting through a Long keeps the low 8 as the value.
                var v = 0L
                repeat(size) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                v to off
            }
            11 -> { // array
                val a = ArrayList<Any?>()
                var o = off
                repeat(size) { val (v, o1) = decode(o, depth + 1); o = o1; a.add(v) }
                a to o
            }
            // The value comes from the size field alone, so no payload bytes are consumed.
            14 -> { // boolean (size = 0 → false, 1 → true)
                (size != 0) to off
            }
            15 -> { // float
                var v = 0L
                repeat(4) { v = (v shl 8) or readUnsignedByte(off).toLong(); off += 1 }
                Float.fromBits(v.toInt()) to off
            }
            else -> {
                // unknown — skip
                null to (off + size)
            }
        }
    }
}
