package win.nextbit.anynetgo.shared.presentation

import kotlinx.coroutines.flow.update
import win.nextbit.anynetgo.shared.gateway.Session
import win.nextbit.anynetgo.shared.pairing.DevicePairing
import win.nextbit.anynetgo.shared.pairing.PairingBundle

/** Seals this session to the peer device's key and hands it over so the peer can log in. */
internal suspend fun AppViewModel.completeScanLogin(
    code: String,
    session: Session,
    auth: AuthService,
    peerPub: String,
    id: String,
) {
    // The platform code travels as platformCode, and the token pair comes from the current session.
    val bundle = PairingBundle(
        platformCode = code,
        token = session.token,
        subToken = session.subToken,
        iat = auth.nowEpochSeconds().toInt(),
    )
    // Failures from sealing or from the complete call both end in the Failed state rather than
    // propagating.
    runCatching {
        val sealed = DevicePairing.seal(bundle, peerPub, id)
        auth.pairingClient().complete(id, sealed)
    }.onSuccess {
        // Reached only when complete returns without throwing.
        _state.update {
            it.copy(
                pairingStatus = PairingStatus.Success,
                pairingMessage = "对方设备将自动登录。",
            )
        }
    }.onFailure {
        _state.update {
            it.copy(
                pairingStatus = PairingStatus.Failed,
                pairingMessage = "配对失败,请重试",
            )
        }
    }
}
