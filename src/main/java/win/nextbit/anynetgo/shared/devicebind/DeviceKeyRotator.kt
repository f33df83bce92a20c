/*
 * Replaces the active device key through a DeviceKeySlots store by minting into a new slot,
 * probing it, persisting it as active, then discarding the old slot. Any failure before activation
 * discards only the new slot and throws a KeyReplacementFailure. replaceUnusable adds a one-week
 * cap based on the stored remint time, while replaceDeliberately skips both the cap and the
 * timestamp.
 */
package win.nextbit.anynetgo.shared.devicebind

import kotlin.math.abs
import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer

/**
 * 设备密钥轮换器 —— 平台无关的核心。不保存设备，只持有一个 [DeviceKeySlots] 持久化
 * 抽象。
 *
 * 双槽安全不变量：旧槽在新槽经 [DeviceKeyProbe.probe]、且激活指针已持久化之前，
 * 绝不删除 —— 任一环节失败，磁盘上都只保留旧的槽位。
 *
 * 自动轮换护栏（[replaceUnusable]）：连续自动轮换上限为一周一次；手动吊销轮换
 * （[replaceDeliberately]）豁免护栏与时间戳。
 */
class DeviceKeyRotator(private val slots: DeviceKeySlots, private val now: () -> Long) {
    /** 把一把不可用的密钥换成新的；护栏生效则抛 [KeyReplacementFailure.Capped]。 */
    fun replaceUnusable(why: String): DeviceKeyAgreer {
        val t = now()
        slots.lastRemintMs()?.let { last ->
            if (abs(t - last) < REMINT_MIN_INTERVAL_MS)
                throw KeyReplacementFailure.Capped(last, why.take(120))
        }
        val fresh = swap(why)
        // Written only after a successful swap, so a failed attempt does not restart the week.
        slots.setLastRemintMs(t)
        return fresh
    }

    /** 不论上次轮换何时都无条件轮换（豁免护栏与时间戳）。 */
    fun replaceDeliberately(why: String): DeviceKeyAgreer = swap(why)

    /** 铸造新槽位、预测试、激活、丢弃旧槽。 */
    private fun swap(why: String): DeviceKeyAgreer {
        val old = slots.activeSlot()
        val slot = slots.newSlotName()
        check(slot != old) { "新槽位名与当前相同($slot)" }
        val fresh = try {
            slots.mint(slot)
        } catch (e: Throwable) {
            slots.discard(slot)
            throw KeyReplacementFailure.ReplacementUnusable(why.take(120), "mint: ${DeviceKeyProbe.describe(e)}")
        }
        DeviceKeyProbe.probe(fresh)?.let { e ->
            slots.discard(slot)
            throw KeyReplacementFailure.ReplacementUnusable(why.take(120), DeviceKeyProbe.describe(e))
        }
        if (!slots.activate(slot)) {
            slots.discard(slot)
            throw KeyReplacementFailure.NotPersisted("active slot pointer not persisted")
        }
        // The old slot goes only after activate reported the pointer persisted.
        slots.discard(old)
        return fresh
    }

    companion object {
        /** 连续自动轮换下限（毫秒）：一周。 */
        const val REMINT_MIN_INTERVAL_MS: Long = 7L * 24 * 60 * 60 * 1000
    }
}
