/*
 * Holds a LAN address and whether its interface looks like a hotspot, which kindTitle uses to pick
 * the label.
 */
package win.nextbit.anynetgo.shared.config

data class LanAddress(val ip: String, val isHotspot: Boolean) {
    val kindTitle: String get() = if (isHotspot) "热点" else "Wi-Fi"
}
