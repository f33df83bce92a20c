package win.nextbit.anynetgo.shared.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

class GatewayClient {

    @Serializable
    private class LoginResponse(
        val token: String? = null,
        @SerialName("sub_token") val subToken: String? = null,
    ) {
        /**
         * Null and empty both count as missing; token is checked first, so a response lacking both
         * throws BadResponse, not MissingSubToken.
         */
        fun toSession(): Session = Session(
            token = token.orEmpty().ifEmpty { throw GatewayException.BadResponse() },
            subToken = subToken.orEmpty().ifEmpty { throw GatewayException.MissingSubToken() },
        )
    }

    /**
     * Both fields stay raw JSON; an absent key yields null.
     */
    @Serializable
    private class NodeTagsResponse(
        val tags: JsonElement? = null,
        val nodes: JsonElement? = null,
    )

    /** 标记"该地址不是网关"，并携带原始的 [GatewayException]。 */
    private class NotAGateway(val original: GatewayException) : Exception(original.message)

    @Serializable
    private class NoticeSummaryDto(
        @SerialName("latest_at") val latestAt: Long? = null,
    )
}
