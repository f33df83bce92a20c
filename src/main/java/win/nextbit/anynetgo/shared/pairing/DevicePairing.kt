/*
 * Builds and parses the QR pairing string, and seals or opens a PairingBundle for the key it
 * carries. The TV generates a DeviceKey and shows its public key plus a pairID as a QR code. The
 * phone parses that code and seals the bundle with a fresh ephemeral key. The TV then opens the
 * envelope with its private key. Both sides must pass the same pairID, because it is the HKDF
 * salt.
 */
package win.nextbit.anynetgo.shared.pairing

import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.crypto.Hkdf
import win.nextbit.anynetgo.shared.util.ApiJson

/**
 * End-to-end pairing between a phone and a TV client.
 *
 * Wire format: `"anynetgo://pair?v=1&id=<pairID>&k=<pubkeyB64>"`. Pure
 * string, meant to be shown as a QR code.
 *
 * Crypto: X25519 ECDH → HKDF(salt=pairID) → AES-256-GCM seal of
 * the [PairingBundle] JSON.
 */
object DevicePairing {

    /**
     * HKDF info string; both sides must use the same value or the derived keys will differ.
     */
    private const val INFO = "anynetgo-tv-pair-v1"

    /**
     * Values are inserted without URL-encoding; a base64url key never contains '&' or '=', so
     * parseQRPayload can split it back.
     */
    fun makeQRPayload(pairID: String, publicKeyB64: String): String =
        "anynetgo://pair?v=1&id=$pairID&k=$publicKeyB64"

    /** Parse a QR payload. Returns `(pairID, publicKeyB64)` or null if invalid. */
    fun parseQRPayload(value: String): Pair<String, String>? {
        val s = value.trim()
        val prefix = "anynetgo://pair?"
        if (!s.startsWith(prefix)) return null
        val items: Map<String, String> = s.substring(prefix.length)
            .split("&")
            .mapNotNull { part: String ->
                val i = part.indexOf('=')
                // Splits at the first '=' only, so a value may itself contain '='; parts without
                // '=' are dropped, and with duplicate keys the last one wins in toMap.
                if (i < 0) null else part.substring(0, i) to part.substring(i + 1)
            }
            .toMap()
        // A missing or empty id or k rejects the whole payload; the v field is never checked.
        val id = items["id"]?.takeIf { it.isNotEmpty() } ?: return null
        val k = items["k"]?.takeIf { it.isNotEmpty() } ?: return null
        return id to k
    }

    /** TV side: generate a fresh ECDH keypair. */
    class DeviceKey private constructor(
        val privateRaw: ByteArray,
        val publicRaw: ByteArray,
    ) {
        val publicKeyB64: String get() = base64UrlEncode(publicRaw)

        companion object {
            fun generate(): DeviceKey {
                val (priv, pub) = CryptoPrimitives.x25519GenerateKeyPair()
                return DeviceKey(priv, pub)
            }
        }
    }

    /** Producer side: seal [bundle] to [peerPublicKeyB64]. */
    fun seal(bundle: PairingBundle, peerPublicKeyB64: String, pairID: String): SealedEnvelope {
        val peerRaw = base64UrlDecode(peerPublicKeyB64)
        // A new ephemeral keypair per call gives every envelope its own AES key, even under the
        // same peer key and pairID.
        val (ephPriv, ephPub) = CryptoPrimitives.x25519GenerateKeyPair()
        val key = deriveKey(ephPriv, peerRaw, pairID)
        val nonce = CryptoPrimitives.secureRandom(12)
        val plain = ApiJson.lenient.encodeToString(PairingBundle.serializer(), bundle).encodeToByteArray()
        val sealedBytes = CryptoPrimitives.aesGcmSeal(key, nonce, plain, aad = null)
        // Takes the last 16 bytes of the sealed output as the GCM tag; open rejoins them as ct +
        // tag in the same order.
        val ct = sealedBytes.copyOfRange(0, sealedBytes.size - 16)
        val tag = sealedBytes.copyOfRange(sealedBytes.size - 16, sealedBytes.size)
        return SealedEnvelope(
            v = 1,
            phPub = base64UrlEncode(ephPub),
            nonce = base64UrlEncode(nonce),
            ct = base64UrlEncode(ct),
            tag = base64UrlEncode(tag),
        )
    }

    /** Consumer side: decrypt [env] using [privateRaw]. */
    fun open(env: SealedEnvelope, privateRaw: ByteArray, pairID: String): PairingBundle {
        val peerRaw = base64UrlDecode(env.phPub)
        val nonce = base64UrlDecode(env.nonce)
        val ct = base64UrlDecode(env.ct)
        val tag = base64UrlDecode(env.tag)
        val key = deriveKey(privateRaw, peerRaw, pairID)
        // A wrong private key, a different pairID or any altered field makes GCM authentication
        // fail here.
        val plain = CryptoPrimitives.aesGcmOpen(key, nonce, ct + tag, aad = null)
        return ApiJson.lenient.decodeFromString(PairingBundle.serializer(), plain.decodeToString())
    }

    private fun deriveKey(privateRaw: ByteArray, peerPublicRaw: ByteArray, pairID: String): ByteArray {
        val shared = CryptoPrimitives.x25519SharedSecret(privateRaw, peerPublicRaw)
        return Hkdf.deriveKey(
            secret = shared,
            salt = pairID.encodeToByteArray(),
            info = INFO.encodeToByteArray(),
            outputLength = 32,
        )
    }

    // ── Base64URL (no padding) helpers ────────────────────────────
    fun base64UrlEncode(data: ByteArray): String {
        val s = CryptoPrimitives.base64Encode(data)
            .replace('+', '-').replace('/', '_')
        return s.trimEnd('=')
    }
    fun base64UrlDecode(value: String): ByteArray {
        var b = value.replace('-', '+').replace('_', '/')
        // Restores the padding removed by the encoder; for example, "YWI" has length 3, so one '='
        // is appended to give "YWI=".
        val pad = b.length % 4
        if (pad != 0) b += "=".repeat(4 - pad)
        return CryptoPrimitives.base64Decode(b)
    }
}
