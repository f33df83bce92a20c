package win.nextbit.anynetgo.shared.crypto

import java.math.BigInteger
import java.security.SecureRandom

/**
 * Hardware-free NIST P-256 key generation and ECDH, plus Ed25519 verify.
 *
 * Pure Kotlin on `java.math.BigInteger`; Ed25519 verification is delegated to
 * [Ed25519Verify]. P-256 here is correct, not fast.
 */
object EcPrimitives {
    /**
     * A getter reads the value on each access, so the later-declared ED25519_SPKI_PREFIX is
     * already set when this runs.
     */
    val ED25519_SPKI_PREFIX_FOR_TEST: ByteArray get() = ED25519_SPKI_PREFIX

    // secp256r1 / prime256v1 domain parameters.
    private val P = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
    private val A = P - BigInteger.valueOf(3)
    private val B = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
    private val N = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
    private val GX = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
    private val GY = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)

    private class Point(val x: BigInteger, val y: BigInteger)
    private val G = Point(GX, GY)

    // ── Affine point arithmetic mod P (null = point at infinity) ──

    private fun double(pt: Point): Point? {
        // y = 0 means the tangent is vertical, so the result is infinity; returning early also
        // keeps modInverse away from zero.
        if (pt.y.signum() == 0) return null
        val lam = (pt.x * pt.x * BigInteger.valueOf(3) + A).mod(P) *
            (pt.y shl 1).mod(P).modInverse(P)
        val lmod = lam.mod(P)
        val x3 = (lmod * lmod - (pt.x shl 1)).mod(P)
        val y3 = (lmod * (pt.x - x3) - pt.y).mod(P)
        return Point(x3, y3)
    }

    private fun add(pt1: Point?, pt2: Point?): Point? {
        if (pt1 == null) return pt2
        if (pt2 == null) return pt1
        // Equal x means pt2 is either pt1 or its negation. If y1 + y2 ≡ 0 the sum is infinity;
        // otherwise this is a doubling, because the chord slope would divide by zero.
        if (pt1.x == pt2.x) {
            if ((pt1.y + pt2.y).mod(P).signum() == 0) return null
            return double(pt1)
        }
        val lam = (pt2.y - pt1.y).mod(P) * (pt2.x - pt1.x).mod(P).modInverse(P)
        val lmod = lam.mod(P)
        val x3 = (lmod * lmod - pt1.x - pt2.x).mod(P)
        val y3 = (lmod * (pt1.x - x3) - pt1.y).mod(P)
        return Point(x3, y3)
    }

    /**
     * Right-to-left double-and-add. For k = 5 (binary 101), cur is added at bits 0 and 2, giving P
     * + 4P = 5P. A k of zero returns null (infinity).
     */
    private fun mul(k: BigInteger, pt: Point): Point? {
        var r: Point? = null
        var cur: Point? = pt
        var kk = k
        while (kk.signum() > 0) {
            if (kk.testBit(0)) r = add(r, cur)
            cur = double(cur!!)
            kk = kk shr 1
        }
        return r
    }

    // ── Fixed-width big-endian integers (32 bytes per P-256 coordinate) ──

    private fun fixed(v: BigInteger, len: Int): ByteArray {
        val raw = v.toByteArray()
        val out = ByteArray(len)
        when {
            raw.size == len -> raw.copyInto(out, 0, 0, len)
            // BigInteger.toByteArray is two's complement and prepends a 0x00 when the top bit is
            // set. A 32-byte value starting 0x80 therefore comes back as 33 bytes, and the zero is
            // dropped here.
            raw.size == len + 1 && raw[0] == 0.toByte() -> raw.copyInto(out, 0, 1, raw.size)
            // Short values are left-padded with zeros, so leading zero bytes of X stay in the
            // 32-byte output.
            raw.size < len -> raw.copyInto(out, len - raw.size, 0, raw.size)
            else -> error("integer too large for $len bytes (${raw.size})")
        }
        return out
    }

    private fun encodePoint(pt: Point): ByteArray {
        val out = ByteArray(65)
        out[0] = 0x04
        fixed(pt.x, 32).copyInto(out, 1, 0, 32)
        fixed(pt.y, 32).copyInto(out, 33, 0, 32)
        return out
    }

    private fun decodePoint(p65: ByteArray): Point {
        require(p65.size == 65 && p65[0] == 0x04.toByte()) { "not an uncompressed P-256 point" }
        val x = BigInteger(1, p65.copyOfRange(1, 33))
        val y = BigInteger(1, p65.copyOfRange(33, 65))
        // Coordinates must be below p, so an encoding of an unreduced value is rejected.
        require(x.signum() >= 0 && x < P && y.signum() >= 0 && y < P) { "P-256 coord out of field" }
        // On-curve validation: y² ≡ x³ + a·x + b (mod p).
        val lhs = (y * y).mod(P)
        val rhs = (x * x * x + A * x + B).mod(P)
        // Points off the curve are refused before any scalar multiplication uses them.
        require(lhs == rhs) { "point not on P-256 curve" }
        return Point(x, y)
    }

    // ── Public API ──

    /**
     * Generate a P-256 keypair. Returns `(privateKey32BE, public65Uncompressed)`.
     */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val rnd = SecureRandom()
        var d: BigInteger
        do {
            val buf = ByteArray(32)
            rnd.nextBytes(buf)
            d = BigInteger(1, buf)
        } while (d.signum() == 0 || d >= N)
        val pub = mul(d, G) ?: error("degenerate P-256 keypair")
        return fixed(d, 32) to encodePoint(pub)
    }

    /** The uncompressed public point for a big-endian private scalar. */
    fun publicFromPrivate(privateScalar: ByteArray): ByteArray {
        val d = BigInteger(1, privateScalar)
        val pub = mul(d, G) ?: error("degenerate P-256 scalar")
        return encodePoint(pub)
    }

    /**
     * ECDH: the 32-byte big-endian X coordinate of [privateScalar] × [peerPublic65].
     */
    fun ecdh(privateScalar: ByteArray, peerPublic65: ByteArray): ByteArray {
        val d = BigInteger(1, privateScalar)
        val shared = mul(d, decodePoint(peerPublic65)) ?: error("P-256 ECDH → infinity")
        return fixed(shared.x, 32)
    }

    // ── Ed25519 signature verification ──

    /** DER `SubjectPublicKeyInfo` prefix for an Ed25519 key: the 32-byte raw key
     *  follows. */
    val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /**
     * Verify an Ed25519 signature over [message] with [publicKey].
     */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        Ed25519Verify.verify(publicKey, message, signature)

}
