package win.nextbit.anynetgo.shared.devicebind

/** 网关不可达。 */
class GatewayUnreachableException(val detail: String) : Exception(detail)
