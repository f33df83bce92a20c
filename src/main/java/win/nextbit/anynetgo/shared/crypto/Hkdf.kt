/*
 * Derives key bytes from a secret with HKDF extract-then-expand; ConfigCrypto and DeviceCertCrypto
 * call it for 32-byte AES keys.
 */
package win.nextbit.anynetgo.shared.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF (RFC 5869) with HMAC-SHA256. */
object Hkdf {
    private const val HASH_LEN = 32

    fun deriveKey(secret: ByteArray, salt: ByteArray, info: ByteArray, outputLength: Int): ByteArray {
        // The 255-block cap comes from the one-byte counter: 255 × 32 = 8160 bytes at most.
        require(outputLength in 0..255 * HASH_LEN) { "HKDF output too long: $outputLength" }
        // An empty salt stands for HashLen zero bytes (RFC 5869 §2.2).
        val prk = hmac(if (salt.isEmpty()) ByteArray(HASH_LEN) else salt, secret)
        val out = ByteArray(outputLength)
        var t = ByteArray(0)
        var pos = 0
        var counter = 1
        while (pos < outputLength) {
            // T(i) = HMAC(PRK, T(i-1) ‖ info ‖ i), starting from an empty T(0); a 32-byte output
            // takes one round with counter 1.
            t = hmac(prk, t + info + byteArrayOf(counter++.toByte()))
            // The last block is truncated: for 40 bytes, 32 come from T(1) and 8 from T(2).
            val n = minOf(t.size, outputLength - pos)
            t.copyInto(out, pos, 0, n)
            pos += n
        }
        return out
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
