/*
 * Maps DNS settings to and from string entries in a KeyValueStore, with one key per field. load
 * rebuilds a DnsSettings and uses defaults for missing or unparseable values. save writes each
 * field back as an enum name or a plain string. Reading the domestic mode can itself write to the
 * store, through a one-time migration that runs when the platform default is TEMPLATE.
 */
package win.nextbit.anynetgo.shared.config

import win.nextbit.anynetgo.shared.store.KeyValueStore

class DnsSettingsStore(
    private val prefs: KeyValueStore,
    private val platformDefault: DnsSettings.DomesticMode = DnsSettings.DomesticMode.SYSTEM,
) {
    fun load(): DnsSettings {
        // A stored name that no longer matches a ForeignDNS constant makes valueOf throw, and
        // runCatching turns that into null so that CLOUDFLARE applies.
        val foreign = prefs.getString(K_FOREIGN)?.let { runCatching { SingBoxConfigParser.ForeignDNS.valueOf(it) }.getOrNull() }
            ?: SingBoxConfigParser.ForeignDNS.CLOUDFLARE
        val foreignCustom = prefs.getString(K_FOREIGN_CUSTOM) ?: ""
        val domesticMode = loadDomesticMode()
        val domesticCustom = prefs.getString(K_DOMESTIC_CUSTOM) ?: ""
        // Only the exact text "true", which is what save writes through toString, enables this; a
        // missing key reads as false.
        val allDohEnabled = prefs.getString(K_ALL_DOH_ENABLED) == "true"
        val allDohServer = prefs.getString(K_ALL_DOH_SERVER) ?: ""
        return DnsSettings(
            foreignPreset = foreign,
            foreignCustom = foreignCustom,
            domesticMode = domesticMode,
            domesticCustom = domesticCustom,
            allDohEnabled = allDohEnabled,
            allDohServer = allDohServer,
        )
    }

    private fun loadDomesticMode(): DnsSettings.DomesticMode {
        val raw = prefs.getString(K_DOMESTIC_MODE)?.let { runCatching { DnsSettings.DomesticMode.valueOf(it) }.getOrNull() }
        val wantsBuiltin = platformDefault == DnsSettings.DomesticMode.TEMPLATE
        // On the first load with a TEMPLATE platform default, a stored SYSTEM is rewritten to
        // TEMPLATE and any other stored value is kept. Either way the flag is set, so the rewrite
        // never repeats and a later user choice of SYSTEM survives.
        if (wantsBuiltin && prefs.getString(K_MIGRATED) != "true") {
            if (raw == DnsSettings.DomesticMode.SYSTEM) {
                prefs.putString(K_DOMESTIC_MODE, DnsSettings.DomesticMode.TEMPLATE.name)
                prefs.putString(K_MIGRATED, "true")
                return DnsSettings.DomesticMode.TEMPLATE
            }
            prefs.putString(K_MIGRATED, "true")
        }
        // A missing or unparseable mode yields the platform default, which is not written back.
        return raw ?: platformDefault
    }

    fun save(settings: DnsSettings) {
        prefs.putString(K_FOREIGN, settings.foreignPreset.name)
        prefs.putString(K_FOREIGN_CUSTOM, settings.foreignCustom)
        prefs.putString(K_DOMESTIC_MODE, settings.domesticMode.name)
        prefs.putString(K_DOMESTIC_CUSTOM, settings.domesticCustom)
        prefs.putString(K_ALL_DOH_ENABLED, settings.allDohEnabled.toString())
        prefs.putString(K_ALL_DOH_SERVER, settings.allDohServer)
    }

    private companion object {
        const val K_FOREIGN = "anynetgo.dns.foreign"
        const val K_FOREIGN_CUSTOM = "anynetgo.dns.foreignCustom"
        const val K_DOMESTIC_MODE = "anynetgo.dns.domesticMode"
        const val K_DOMESTIC_CUSTOM = "anynetgo.dns.domesticCustom"
        const val K_ALL_DOH_ENABLED = "anynetgo.dns.allDoHEnabled"
        const val K_ALL_DOH_SERVER = "anynetgo.dns.allDoHServer"
        const val K_MIGRATED = "anynetgo.dns.domesticMigratedV2"
    }
}
