package win.nextbit.anynetgo.shared.plugin

import win.nextbit.anynetgo.shared.model.AppConfig

/**
 * Resolve the single customer-service action target for the shared Support button.
 *
 * A configured plugin page with the `support` id takes priority. Otherwise the configured
 * customer-service widget is used when it has a non-empty value.
 */
object CustomerService {
    fun target(config: AppConfig?): CustomerServiceTarget? {
        // Only the first page with id "support" is used, and it wins even when a widget is also
        // configured.
        val page = PluginPages.resolve(config).firstOrNull { it.id == "support" }
        if (page != null) return CustomerServiceTarget.Plugin(page)

        // An empty value counts as unconfigured, so null is returned instead of a widget with a
        // blank value.
        val value = config?.support?.customerService?.value?.takeIf { it.isNotEmpty() } ?: return null
        return CustomerServiceTarget.Widget(type = config?.support?.customerService?.type, value = value)
    }
}
