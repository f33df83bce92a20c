/*
 * Sealed failure type for API center requests: Http carries the non-2xx status, Network wraps the
 * transport cause.
 */
package win.nextbit.anynetgo.shared.apicenter

/** API 中心的请求失败：HTTP 非 2xx 或网络不可达。 */
sealed class ApiCenterException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class Http(val status: Int) : ApiCenterException("HTTP $status")

    class Network(cause: Throwable) : ApiCenterException("network error", cause)
}
