/*
 * Immutable value holding a method and URL, plus optional extra URLs, a string storage map and a
 * browser URL.
 */
package win.nextbit.anynetgo.shared.gateway

data class PanelTicket(
    val method: String,
    val url: String,
    val urls: List<String>? = null,
    val storage: Map<String, String>? = null,
    val browserUrl: String? = null
)
