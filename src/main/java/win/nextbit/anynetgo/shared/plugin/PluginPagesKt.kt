@file:JvmName("PluginPagesKt")

package win.nextbit.anynetgo.shared.plugin

/**
 * Only the part of the version before the first space is sent, so "1.2.3 (45)" becomes "1.2.3".
 */
fun pluginUserAgentSuffix(appVersion: String, platform: String, lang: String): String =
    "AnyNetGo/${appVersion.substringBefore(' ')} ($platform; $lang)"
