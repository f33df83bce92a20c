package win.nextbit.anynetgo.shared.crypto

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 signature verification through the JDK's "Ed25519" provider. */
object Ed25519Verify {
    /**
     * Verify a 64-byte [signature] over [message] with a raw 32-byte [publicKey].
     * Any bad input (wrong sizes, a key off the curve) gives false, never a throw.
     */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            if (publicKey.size != 32 || signature.size != 64) return false
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(EcPrimitives.ED25519_SPKI_PREFIX + publicKey))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(message)
                verify(signature)
            }
        }.getOrDefault(false)
}
