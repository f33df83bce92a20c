package win.nextbit.anynetgo.shared.presentation

/**
 * Explicit Light or Dark ignores themeMode and systemDark; only System consults them.
 */
fun resolveDark(appearance: Appearance, themeMode: String?, systemDark: Boolean): Boolean = when (appearance) {
    Appearance.Light -> false
    Appearance.Dark -> true
    // System appearance follows the theme mode first, then the device setting.
    Appearance.System -> when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> systemDark
    }
}
