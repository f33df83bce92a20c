/*
 * Hands the available update's url, size and sha256 to the installer, and changes UI state only
 * when that install fails.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update
import win.nextbit.anynetgo.shared.update.UpdateInstaller
import win.nextbit.anynetgo.shared.update.UpdateState

/** Installs the already-downloaded update and surfaces a failure in the UI state. */
internal suspend fun AppViewModel.installDownloadedUpdate(
    installer: UpdateInstaller,
    avail: UpdateState.Available,
) {
    val r = installer.installDownloaded(avail.url, avail.size, avail.sha256)
    if (r.isFailure) {
        // A failure with no message falls back to a fixed text, and installingUpdate is cleared.
        _state.update { s ->
            s.copy(
                errorMessage = r.exceptionOrNull()?.message ?: "安装失败",
                installingUpdate = false,
            )
        }
    }
}
