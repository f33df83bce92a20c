package win.nextbit.anynetgo.shared.presentation

/** Appearance preference (System/Light/Dark) with its display title. */
enum class Appearance(val title: String) {
    /**
     * The title is display text only, so match on the enum constant, not the title.
     */
    System("跟随系统"),
    Light("浅色"),
    Dark("深色"),
}
