/*
 * Picks a LAN IPv4 address by scanning network interfaces in the order the JVM returns them. The
 * first private address on a Wi-Fi or hotspot interface is returned at once. Otherwise the result
 * is the first private address on any other up, non-loopback interface, or null.
 */
package win.nextbit.anynetgo.shared.config

import java.net.NetworkInterface
import java.util.Collections

fun currentLanAddress(): LanAddress? {
    val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        .getOrNull() ?: return null

    var fallback: LanAddress? = null

    for (nic in interfaces) {
        // Interfaces whose state cannot be read are skipped
        if (runCatching { !nic.isUp || nic.isLoopback }.getOrDefault(true)) continue
        val name = nic.name.lowercase()
        // Any name containing "ap" counts as a hotspot, except a "tap" VPN interface.
        val isHotspot = (name.contains("ap") && !name.startsWith("tap")) || name.startsWith("swlan")
        // Hotspot interfaces also count as Wi-Fi, so an address on "swlan0" or "ap0" wins over the
        // fallback.
        val isWifi = name.startsWith("wlan") || name.contains("wifi") || isHotspot

        for (addr in Collections.list(nic.inetAddresses)) {
            val host = addr.hostAddress ?: continue
            if (addr.isLoopbackAddress) continue
            if (host.contains(":")) continue // IPv6
            if (!addr.isSiteLocalAddress &&
                !host.startsWith("192.168.") &&
                !host.startsWith("10.") &&
                !Regex("""^172\.(1[6-9]|2\d|3[01])\.""").containsMatchIn(host)
            ) continue

            val candidate = LanAddress(ip = host, isHotspot = isHotspot)
            if (isWifi) return candidate
            if (fallback == null) fallback = candidate
        }
    }

    return fallback
}
