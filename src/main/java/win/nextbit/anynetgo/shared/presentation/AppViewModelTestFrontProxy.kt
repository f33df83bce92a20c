/*
 * Probes a configured front proxy using the state's current URL-test address, then stores the
 * measured milliseconds or the error message in state.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser

internal suspend fun AppViewModel.testFrontProxy(fp: SingBoxConfigParser.FrontProxy) {
    val result = probeFrontProxy(
        type = fp.type.rawValue,
        server = fp.server.trim(),
        port = fp.port,
        user = fp.username,
        pass = fp.password,
        probeUrl = _state.value.urlTestUrl,
    )
    // A failure without a message falls back to a fixed text, so the stored failure always carries
    // a reason.
    _state.update {
        it.copy(
            frontProxyTest = result.fold(
                onSuccess = { ms -> FrontProxyTest.Success(ms) },
                onFailure = { e -> FrontProxyTest.Failure(e.message ?: "测试失败") },
            ),
        )
    }
}
