package win.nextbit.anynetgo.shared.presentation

/**
 * 扫码配对阶段。
 */
enum class PairingStatus { Idle, Starting, Waiting, Completing, Working, Success, Failed }
