package win.nextbit.anynetgo.shared.crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.XECPrivateKey
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.security.spec.XECPrivateKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The symmetric and X25519 building blocks, on the JDK's own providers:
 * standard padded base64, SHA-256, AES-256-GCM (ciphertext ‖ 16-byte tag),
 * X25519 with raw 32-byte keys (RFC 7748), and Ed25519 verify via [Ed25519Verify].
 */
object CryptoPrimitives {
    /** DER `SubjectPublicKeyInfo` prefix for an X25519 key: the 32-byte raw key follows. */
    private val X25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x6E, 0x03, 0x21, 0x00,
    )

    private val random = SecureRandom()

    fun base64Encode(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    /** Throws [IllegalArgumentException] on input that is not standard base64. */
    fun base64Decode(value: String): ByteArray = Base64.getDecoder().decode(value)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun secureRandom(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** AES-GCM seal; returns ciphertext ‖ 16-byte tag. A null [aad] means none. */
    fun aesGcmSeal(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray?): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain)

    /** AES-GCM open of ciphertext ‖ 16-byte tag; throws (AEADBadTagException) on a bad tag. */
    fun aesGcmOpen(key: ByteArray, nonce: ByteArray, ciphertextAndTag: ByteArray, aad: ByteArray?): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ciphertextAndTag)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray?): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            if (aad != null && aad.isNotEmpty()) updateAAD(aad)
        }

    /** A fresh X25519 key pair as `(raw 32-byte private, raw 32-byte public)`. */
    fun x25519GenerateKeyPair(): Pair<ByteArray, ByteArray> {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val priv = (kp.private as XECPrivateKey).scalar.get()
        val encoded = kp.public.encoded
        return priv to encoded.copyOfRange(encoded.size - 32, encoded.size)
    }

    /** X25519 of a raw 32-byte private scalar with a raw 32-byte peer public key. */
    fun x25519SharedSecret(privateRaw: ByteArray, peerPublicRaw: ByteArray): ByteArray {
        require(peerPublicRaw.size == 32) { "X25519 public key must be 32 bytes, got ${peerPublicRaw.size}" }
        val kf = KeyFactory.getInstance("XDH")
        val priv = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateRaw))
        val pub = kf.generatePublic(X509EncodedKeySpec(X25519_SPKI_PREFIX + peerPublicRaw))
        return KeyAgreement.getInstance("XDH").run {
            init(priv)
            doPhase(pub, true)
            generateSecret()
        }
    }

    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        Ed25519Verify.verify(publicKey, message, signature)
}
