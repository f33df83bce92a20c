package win.nextbit.anynetgo.shared.devicebind

/** 对本地状态的处置决策。 */
enum class StateAction {
    /** 清零本地状态。 */
    CLEAR,

    /** 保留本地状态。 */
    KEEP,
}
