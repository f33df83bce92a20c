package win.nextbit.anynetgo.shared.gateway

/**
 * gateway-likeness classification of a discovery probe response, see
 * [classifyGatewayAnswer].
 *
 * Classified as [NOT_GATEWAY]:
 *  - `3xx`
 *  - `404` / `405` / `410` / `501`
 *  - `403` whose body doesn't parse as a JSON object or array
 *  - `2xx` whose body isn't a JSON object with a non-null `data` field
 *
 * A `2xx` with a non-null `data` field is [OK]; every other status (e.g. 401,
 * 403 with a JSON body, 5xx) is [GATEWAY], a gateway-like host.
 */
enum class GatewayAnswer { OK, NOT_GATEWAY, GATEWAY }
