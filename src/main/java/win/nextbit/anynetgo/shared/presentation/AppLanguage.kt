package win.nextbit.anynetgo.shared.presentation

/** UI language choice: a language tag plus its display title. */
enum class AppLanguage(val tag: String, val title: String) {
    /**
     * The tag "system" marks this choice and is not a language tag like the others.
     */
    System("system", "跟随系统"),
    ZhHans("zh-Hans", "简体中文"),
    ZhHant("zh-Hant", "繁體中文"),
    En("en", "English"),
    Ru("ru", "Русский"),
    Fa("fa", "فارسی"),
}
