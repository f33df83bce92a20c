/*
 * Table-style checks of pure helper functions: locale tag resolution, the dark-mode choice, the
 * retry backoff start and the proxy selector choice. Each helper is called directly, with no
 * gateway or view model.
 */
package win.nextbit.anynetgo.shared.presentation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SmallRulesTest {
    @Test
    fun resolveLocaleTagPrefersChoiceThenSystemScriptRegionLanguage() {
        // Each case is (choice to system locale) to expected tag. An explicit choice wins, while
        // "system" or an empty choice uses the system tag. A script beats the region (zh-Hans-TW
        // gives zh-Hans), TW and MO map to zh-Hant, SG maps to zh-Hans, and the de-DE case ends in
        // en.
        val cases = listOf(
            ("ru" to "zh-CN") to "ru", ("system" to "zh_TW") to "zh-Hant", ("" to "zh-Hans-TW") to "zh-Hans",
            ("system" to "zh-Hant") to "zh-Hant", ("system" to "zh-MO") to "zh-Hant", ("system" to "zh-SG") to "zh-Hans",
            ("system" to "ru-RU") to "ru", ("system" to "fa_IR") to "fa", (" " to "de-DE") to "en",
        )
        for ((input, want) in cases) assertEquals(want, resolveLocaleTag(input.first, input.second), input.toString())
    }

    @Test
    fun resolveDarkOnlySystemConsultsThemeThenDevice() {
        // Light and Dark ignore both the theme string and the device flag; System follows the
        // theme string when one is given and uses the device flag only when the theme is null.
        assertFalse(resolveDark(Appearance.Light, "dark", true))
        assertTrue(resolveDark(Appearance.Dark, "light", false))
        assertFalse(resolveDark(Appearance.System, "light", true))
        assertTrue(resolveDark(Appearance.System, "dark", false))
        assertTrue(resolveDark(Appearance.System, null, true))
    }

    @Test
    fun autoRetryStartDoublesAndClamps() {
        // Attempts 0 and 1 both start at 5 s, then doubling gives 10 s at attempt 2 and 20 s at
        // attempt 3; from attempt 7 the value is clamped to 300 s, and it stays there at attempt
        // 40.
        assertEquals(listOf(5_000L, 5_000L, 10_000L, 20_000L, 300_000L, 300_000L), listOf(0, 1, 2, 3, 7, 40).map { autoRetryStartMs(it) })
    }

    @Test
    fun selectorTagSkipsAutoGroupThenFallsBack() {
        // The first listed group other than the auto tag is chosen; with only the auto group
        // present, that group is returned; with an empty list the map keys are used the same way;
        // with nothing at all the result is null.
        assertEquals("节点选择", selectorTagFor(listOf("自动选择", "节点选择"), mapOf("live" to "x"), "自动选择"))
        assertEquals("自动选择", selectorTagFor(listOf("自动选择"), mapOf("live" to "x"), "自动选择"))
        assertEquals("sel", selectorTagFor(emptyList(), mapOf("auto" to "a", "sel" to "b"), "auto"))
        assertEquals("auto", selectorTagFor(emptyList(), mapOf("auto" to "a"), "auto"))
        assertNull(selectorTagFor(emptyList(), emptyMap(), null))
    }
}
