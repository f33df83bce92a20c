/*
 * Sealed hierarchy of gateway call failures; AllUnreachable extends Network, so catching Network
 * also catches it.
 */
package win.nextbit.anynetgo.shared.gateway

sealed class GatewayException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Http(val status: Int, val errorCode: String? = null, val reason: String? = null) :
        GatewayException("HTTP $status")

    class BadResponse : GatewayException("bad response")

    class MissingSubToken : GatewayException("missing sub_token")

    open class Network(cause: Throwable) : GatewayException("network error", cause)

    class AllUnreachable(
        val tried: Int,
        cause: Throwable,
        val notGateway: Int = 0,
        val neverReached: Boolean = false,
    ) : Network(cause) {
        /**
         * Example: tried 3, notGateway 1 gives "all 3 gateway candidates unreachable (1 not a
         * gateway)"; zero omits the parenthesis.
         */
        override val message: String
            get() = "all $tried gateway candidates unreachable" +
                if (notGateway > 0) " ($notGateway not a gateway)" else ""
    }
}
