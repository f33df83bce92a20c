/*
 * Resumes the app for a platform code: access is resolved first, then an API base is prepared, and
 * the shared state moves to Locked, offline, Dashboard, Login or EnterCode depending on the
 * outcome. A silent run skips the Resuming phase and ignores unreachable access and transient
 * failures. Reaching Dashboard also starts loading nodes and the subscription.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.resumeWithCode(
        auth: AuthService,
        code: String,
        silent: Boolean,
    ) {
        // The stored code is trimmed and lowercased but code is not, so a mixed-case code never
        // counts as a resume.
        val isResume = auth.loadPersistedCode()?.trim()?.lowercase() == code
        if (silent) _state.update { it.copy(platformCode = code) }
        else _state.update { it.copy(phase = AppPhase.Resuming, platformCode = code, isWorking = true, errorMessage = null) }
        when (val access = resolveAccessWithRetry(auth, code)) {
            is AccessOutcome.Blocked -> _state.update { it.copy(phase = AppPhase.Locked(access.deniedReason.orEmpty()), isWorking = false, codeRetryAttempt = 0) }
            is AccessOutcome.Unreachable -> if (!silent) {
                val reason = access.deniedReason.orEmpty()
                if (auth.hasSession()) enterOfflineDashboard(reason)
                else goOffline(reason)
            }
            is AccessOutcome.Allowed -> {
                when (val prep = prepareWithRetry(auth, access.apis)) {
                    is PrepareOutcome.Ready -> {
                        selectedBase = prep.base
                        applyBranding(prep.branding)
                        // A fresh code always goes to Login, and only a resumed code with a live
                        // session goes straight to Dashboard.
                        val target = if (isResume && auth.hasSession()) AppPhase.Dashboard else AppPhase.Login
                        // This is read before the update below clears offlineMode, so the recovery
                        // notice can still fire.
                        val wasOffline = _state.value.offlineMode
                        _state.update { it.copy(phase = target, isWorking = false, offlineMode = false) }
                        if (wasOffline && rediscoverStreak == 0) notify("网络已恢复")
                        if (target == AppPhase.Dashboard) {
                            offerShortcut(code, prep.branding)
                            loadNodes()
                            loadSubscription()
                        }
                    }
                    is PrepareOutcome.Failed -> {
                        // A silent resume ignores transient failures
                        if (!silent || !prep.isTransient) {
                            // Transient failures go offline and keep the dashboard when a session
                            // exists, while other failures return to code entry with a toast.
                            if (prep.isTransient && auth.hasSession()) enterOfflineDashboard(prep.message)
                            else if (prep.isTransient) goOffline(prep.message)
                            else _state.update { it.copy(phase = AppPhase.EnterCode, isWorking = false, codeRetryAttempt = 0, errorMessage = prep.message, toastTick = it.toastTick + 1) }
                        }
                    }
                }
            }
        }
    }
