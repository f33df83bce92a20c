package win.nextbit.anynetgo.shared.plugin

/** Target of the shared support action. */
sealed interface CustomerServiceTarget {
    data class Plugin(val page: PluginPage) : CustomerServiceTarget
    /**
     * Type may be null. CustomerService only builds this with a non-empty value.
     */
    data class Widget(val type: String?, val value: String) : CustomerServiceTarget
}
