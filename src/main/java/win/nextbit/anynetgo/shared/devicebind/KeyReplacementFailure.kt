/*
 * Typed key-replacement failures whose messages embed their fields; toString returns that message.
 */
package win.nextbit.anynetgo.shared.devicebind

/** 设备密钥无法安全替换。 */
sealed class KeyReplacementFailure(message: String) : Exception(message) {
    class ReplacementUnusable(val old: String, val new: String) :
        KeyReplacementFailure("key_replacement_unusable(old: $old | new: $new)")

    class Capped(val lastAtMs: Long, val why: String) :
        KeyReplacementFailure("key_remint_capped(last=${lastAtMs / 1000} $why)")

    class NotPersisted(val detail: String) :
        KeyReplacementFailure("key_replacement_not_persisted($detail)")

    override fun toString(): String = message ?: this::class.simpleName.orEmpty()
}
