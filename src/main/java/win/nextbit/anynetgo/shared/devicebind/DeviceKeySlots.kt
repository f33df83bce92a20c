package win.nextbit.anynetgo.shared.devicebind

import win.nextbit.anynetgo.shared.crypto.DeviceKeyAgreer

/**
 * 设备密钥轮换器使用的极小持久化抽象：有名字的槽位，其中之一为当前激活。
 *
 * 契约：激活后切换激活指针必须已持久化（成功时返回 true）—— 旧槽位只能在那之后
 * 才能丢弃。
 */
interface DeviceKeySlots {
    fun activeSlot(): String
    /**
     * Must differ from activeSlot(); the rotator rejects an equal name before minting.
     */
    fun newSlotName(): String
    /** 在 [slot] 铸造一把新密钥；失败时抛出。 */
    fun mint(slot: String): DeviceKeyAgreer
    /** 把激活指针切到 [slot] 并持久化；只有成功时返回 true。 */
    fun activate(slot: String): Boolean
    /** 删除 [slot]。 */
    fun discard(slot: String)
    /** 上次自动重铸的时间戳；从未重铸则为 null。 */
    fun lastRemintMs(): Long?
    fun setLastRemintMs(ms: Long)
}
