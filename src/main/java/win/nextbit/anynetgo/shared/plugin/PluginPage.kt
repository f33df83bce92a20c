package win.nextbit.anynetgo.shared.plugin

/**
 * A page declared by a plugin.
 *
 * Only non-commerce pages are opened in the app by [PluginNavigation.newWindow].
 */
data class PluginPage(
    /** Page key. */
    val id: String,
    /** URL of the page. */
    val url: String,
    /** Whether this is a commerce page. */
    val commerce: Boolean,
)
