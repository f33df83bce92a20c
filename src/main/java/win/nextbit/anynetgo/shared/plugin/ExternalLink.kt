package win.nextbit.anynetgo.shared.plugin

/**
 * Policy gate for external navigation.
 *
 * URLs without a scheme are rejected, as are URLs whose scheme is on the [blockedSchemes] list.
 */
object ExternalLink {
    /**
     * This is a deny-list. Any scheme not listed here, including custom app schemes, is allowed,
     * so new unsafe schemes must be added.
     */
    val blockedSchemes = setOf(
        "javascript",
        "data",
        "blob",
        "file",
        "about",
        "webkit",
        "applewebdata",
        "ftp",
        "sftp",
        "smb",
        "afp",
        "nfs",
        "vnc",
        "ssh",
        "telnet",
        "itms-services",
        "x-apple.systempreferences",
        "prefs",
        "app-prefs",
        "x-apple-helpbasic",
        "help",
        "applescript",
    )

    fun allowed(url: String): Boolean {
        val scheme = WebUrl.schemeOf(url) ?: return false
        return scheme !in blockedSchemes
    }
}
