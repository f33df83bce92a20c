package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives

/**
 * In-memory **TOFU** (trust-on-first-use) SignKey table: the client-side mapping
 * **skid → SignKey public key**.
 *
 * - **skid** = `Base64(SHA-256(SignKey_pub))`, see [skidOf].
 * - Entries live only in memory; nothing is persisted.
 *
 * Stored bytes are defensively copied on seeding, on [learn] and on every read so
 * external mutation of caller-held arrays can't corrupt the table.
 */
class SignKeyTable(initial: Map<String, ByteArray> = emptyMap()) {
    /** skid → SignKey 32B pub (private — the stored arrays are never handed out directly). */
    private val bySkid = HashMap<String, ByteArray>()

    init {
        // Seed entries are defensively copied too — the constructor param is mutable,
        // so without this a caller-held reference could poison the table after the fact.
        for ((skid, pub) in initial) {
            // Seeded pairs are stored as given: neither the 32-byte size nor skid == skidOf(pub)
            // is checked here, unlike learn.
            bySkid[skid] = pub.copyOf()
        }
    }

    /**
     * TOFU learn: require a 32-byte Ed25519 public key, derive its skid ([skidOf])
     * and cache a copy of the pub under that skid. Returns the derived skid.
     */
    fun learn(pub: ByteArray): String {
        // The size check runs before hashing, so a wrong-length key never gets a skid or an entry.
        require(pub.size == 32) {
            "Ed25519 public key must be 32 bytes, got ${pub.size}"
        }
        val skid = skidOf(pub)
        // Learning the same key again writes identical bytes under the same skid, so repeat calls
        // are harmless; a learned skid always equals skidOf of its stored key.
        bySkid[skid] = pub.copyOf()
        return skid
    }

    /** Resolve skid → SignKey 32B pub (a defensive copy), or null if not yet learned. */
    fun resolve(skid: String): ByteArray? = bySkid[skid]?.copyOf()

    /** Snapshot of learned skids. */
    fun knownSkids(): Set<String> = bySkid.keys.toSet()

    /** Snapshot of the current cache contents (skid → copy of each SignKey 32B pub). */
    fun snapshot(): Map<String, ByteArray> = bySkid.mapValues { it.value.copyOf() }

    companion object {
        /** skid = Base64(SHA-256(SignKey_pub)). */
        fun skidOf(pub: ByteArray): String = CryptoPrimitives.base64Encode(CryptoPrimitives.sha256(pub))
    }
}
