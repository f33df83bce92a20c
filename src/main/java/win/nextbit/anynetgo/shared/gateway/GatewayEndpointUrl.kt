/*
 * Joins a base URL, a path and an optional query string.
 */
package win.nextbit.anynetgo.shared.gateway

object GatewayEndpointUrl {
    fun endpoint(baseUrl: String, endpoint: String, query: String? = null): String {
        val base = baseUrl.trim().trimEnd('/')
        val path = endpoint.trim().trim('/')
        // A blank path yields just the trimmed base.
        val url = if (path.isEmpty()) base else "$base/$path"
        return if (query.isNullOrEmpty()) url else "$url?$query"
    }
}
