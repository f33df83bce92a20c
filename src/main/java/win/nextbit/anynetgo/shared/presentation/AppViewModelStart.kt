/*
 * Resumes from the persisted code through the access check and prepare, then picks the phase from
 * the outcome and whether a session exists. Every failing branch returns early, so the shortcut
 * offer and the node and subscription loads happen only for a ready start that has a session.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update

/**
 * 复访启动：恢复保存的码 → 鉴权 → prepare → 进看板 / 登录页。
 * 鉴权不可达或 prepare 瞬断：有会话进离线看板，否则 goOffline；
 * 其它 prepare 失败 → 回 EnterCode 并提示。
 */
internal suspend fun AppViewModel.runStart(auth: AuthService) {
    // A missing or blank code skips straight to EnterCode.
    val code = auth.loadPersistedCode()?.takeIf { it.isNotBlank() }
        ?: return setPhase(AppPhase.EnterCode)
    _state.update { it.copy(phase = AppPhase.Resuming, platformCode = code, isWorking = true, errorMessage = null) }

    // Blocked locks the app, using an empty reason when none is given.
    val apis = when (val access = resolveAccessWithRetry(auth, code)) {
        is AccessOutcome.Blocked -> return _state.update {
            it.copy(phase = AppPhase.Locked(access.deniedReason.orEmpty()), isWorking = false, codeRetryAttempt = 0)
        }
        is AccessOutcome.Unreachable -> return if (auth.hasSession()) {
            enterOfflineDashboard(access.deniedReason.orEmpty())
        } else {
            goOffline(access.deniedReason.orEmpty())
        }
        is AccessOutcome.Allowed -> access.apis
    }

    when (val prep = prepareWithRetry(auth, apis)) {
        is PrepareOutcome.Failed -> return if (prep.isTransient && auth.hasSession()) {
            enterOfflineDashboard(prep.message)
        } else if (prep.isTransient) {
            goOffline(prep.message)
        } else {
            // A non-transient failure drops back to code entry; bumping toastTick changes the
            // state even when the message repeats.
            _state.update {
                it.copy(
                    phase = AppPhase.EnterCode,
                    isWorking = false,
                    codeRetryAttempt = 0,
                    errorMessage = prep.message,
                    toastTick = it.toastTick + 1,
                )
            }
        }
        is PrepareOutcome.Ready -> {
            selectedBase = prep.base
            applyBranding(prep.branding)
            val target = if (auth.hasSession()) AppPhase.Dashboard else AppPhase.Login
            // 记住之前是否处于离线态，恢复在线后提示「网络已恢复」
            val wasOffline = _state.value.offlineMode
            _state.update { it.copy(phase = target, isWorking = false, offlineMode = false) }
            // The recovery notice is shown only when rediscoverStreak is zero.
            if (wasOffline && rediscoverStreak == 0) notify("网络已恢复")
            // The Login path ends here without loading nodes.
            if (target != AppPhase.Dashboard) return
            offerShortcut(code, prep.branding)
        }
    }
    loadNodes()
    loadSubscription()
}
