/*
 * Fetches a domain's encrypted access payload and returns decrypted UTF-8 JSON bytes.
 */
package win.nextbit.anynetgo.shared.apicenter

/**
 * 把「拉远端加密内层载荷 + 解密」收敛为一步；返回内层可读明文 JSON（UTF-8）。
 */
public interface AccessPayloadSource {
    public suspend fun fetchDecryptedJson(domain: String): ByteArray
}
