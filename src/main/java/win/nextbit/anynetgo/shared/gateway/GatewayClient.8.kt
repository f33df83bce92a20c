package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class GatewayClient {

    @Serializable
    private class RegisterDeviceDto(
        @SerialName("cert_enc") val certEnc: String? = null,
    )

    /**
     * The null default lets a body without an ok key still decode.
     */
    @Serializable private class OkResponse(val ok: Boolean? = null)

    @Serializable
    private class PanelTicketDto(
        val method: String,
        val url: String,
        val urls: List<String>? = null,
        val storage: Map<String, String>? = null,
        @SerialName("browserUrl") val browserUrl: String? = null,
    ) {
        /**
         * Absent urls, storage or browserUrl stay null in the model.
         */
        fun toModel(): PanelTicket = PanelTicket(method, url, urls, storage, browserUrl)
    }

}
