// Stands in for the servers' side of the project's envelopes (what the real gateway and API
// center seal, the clients only open): the v1 config / access envelope (ConfigCrypto), cert_enc
// for one device (DeviceCertCrypto) and the signed v2 config envelope (DeviceConfigV2).
package stubs

import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import win.nextbit.anynetgo.shared.crypto.ConfigCrypto
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.DeviceCertCrypto
import win.nextbit.anynetgo.shared.crypto.DeviceConfigV2
import win.nextbit.anynetgo.shared.crypto.EcPrimitives
import win.nextbit.anynetgo.shared.crypto.Hkdf

object Sealing {
    private fun b64(b: ByteArray) = CryptoPrimitives.base64Encode(b)

    /** v1: K = HKDF(UTF-8 secret, salt, "anynetgo-config-v1"), AES-256-GCM without AAD → `{salt, nonce, tag, ciphertext}`. */
    fun sealV1(plain: ByteArray, secret: String): JsonObject {
        val salt = CryptoPrimitives.secureRandom(32)
        val nonce = CryptoPrimitives.secureRandom(12)
        val key = Hkdf.deriveKey(secret.encodeToByteArray(), salt, ConfigCrypto.INFO, 32)
        val sealed = CryptoPrimitives.aesGcmSeal(key, nonce, plain, null)
        return buildJsonObject {
            put("salt", b64(salt))
            put("nonce", b64(nonce))
            put("tag", b64(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            put("ciphertext", b64(sealed.copyOfRange(0, sealed.size - 16)))
        }
    }

    /** cert_enc = epkS ‖ salt ‖ nonce ‖ ciphertext ‖ tag, K = HKDF(ECDH(eph, device), salt, "anynetgo-cert-v1"), AAD = kid. */
    fun sealCertEnc(plain: ByteArray, devicePub65: ByteArray): ByteArray {
        val (ephPriv, epkS) = EcPrimitives.generateKeyPair()
        val salt = CryptoPrimitives.secureRandom(32)
        val nonce = CryptoPrimitives.secureRandom(12)
        val key = Hkdf.deriveKey(EcPrimitives.ecdh(ephPriv, devicePub65), salt, DeviceCertCrypto.INFO, 32)
        return epkS + salt + nonce + CryptoPrimitives.aesGcmSeal(key, nonce, plain, DeviceCertCrypto.kidBytes(devicePub65))
    }

    /** The gateway's Ed25519 signing key (JDK provider); [skid] = SHA-256 of the raw public key. */
    class SignKey {
        private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val publicRaw: ByteArray = pair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }
        val skid: ByteArray = CryptoPrimitives.sha256(publicRaw)

        fun sign(message: ByteArray): ByteArray =
            Signature.getInstance("Ed25519").run { initSign(pair.private); update(message); sign() }
    }

    /** The v2 envelope of DeviceConfigV2's KDoc, sealed for [devicePub65] and the client's ephemeral [epkC]. */
    fun sealV2(plain: ByteArray, devicePub65: ByteArray, epkC: ByteArray, signKey: SignKey, grace: Boolean): JsonObject {
        val (ephPriv, epkS) = EcPrimitives.generateKeyPair()
        val kid = DeviceCertCrypto.kidBytes(devicePub65)
        val salt = CryptoPrimitives.secureRandom(32)
        val nonce = CryptoPrimitives.secureRandom(12)
        val key = Hkdf.deriveKey(
            EcPrimitives.ecdh(ephPriv, epkC) + EcPrimitives.ecdh(ephPriv, devicePub65), salt, DeviceConfigV2.INFO, 32,
        )
        val v = byteArrayOf(DeviceConfigV2.VERSION.toByte())
        val sealed = CryptoPrimitives.aesGcmSeal(key, nonce, plain, DeviceConfigV2.INFO + v + kid + epkC + epkS + salt + nonce)
        val ct = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        val sig = signKey.sign(
            DeviceConfigV2.SIG_PREFIX + v + kid + epkC + epkS + salt + nonce + tag + CryptoPrimitives.sha256(ct),
        )
        return buildJsonObject {
            put("v", DeviceConfigV2.VERSION)
            put("kid", b64(kid))
            put("skid", b64(signKey.skid))
            put("epk", b64(epkS))
            put("salt", b64(salt))
            put("nonce", b64(nonce))
            put("tag", b64(tag))
            put("ciphertext", b64(ct))
            put("sig", b64(sig))
            put("grace", grace)
            // Only a grace answer (no cert sent) carries the signing key; a device with a cert knows it by skid.
            if (grace) put("sign_pub", b64(signKey.publicRaw))
        }
    }
}
