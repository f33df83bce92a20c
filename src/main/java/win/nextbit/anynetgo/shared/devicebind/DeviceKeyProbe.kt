/*
 * Sanity-checks a candidate device key: probe returns null when every check passes, otherwise the
 * caught error, which describe flattens to at most 120 characters.
 */
package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer
import win.nextbit.anynetgo.shared.crypto.SoftwareDeviceKey

/** 对一把待激活设备密钥做健全性探测：能出合法公钥 + 能做一次真 ECDH。
 *  通过返回 null，否则返回失败原因 —— 用于预测试新槽位再激活。 */
object DeviceKeyProbe {
    fun probe(key: DeviceKeyAgreer): Throwable? = runCatching {
        val pub = key.publicKey()
        check(pub.size == 65 && pub[0] == 0x04.toByte()) { "公钥格式异常(${pub.size} 字节)" }
        // Agreeing with a throwaway software key's public point exercises real ECDH.
        val secret = key.ecdh(SoftwareDeviceKey.generate().publicKey())
        check(secret.size == 32) { "ECDH 输出长度异常(${secret.size})" }
    }.fold({ null }, { it })

    fun describe(e: Throwable): String = "${e::class.simpleName}: ${e.message ?: "-"}".take(120)
}
