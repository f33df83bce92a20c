/*
 * Checks GeoRuleSetStore backed by a temp directory and an in-memory key-value store. It covers
 * seeding built-in rule sets from a supplier, editing the library tag list, downloading from the
 * stub's mirror or a custom URL, detecting changed content, and removal. Store state lives both in
 * files under the directory and in the key-value store, so each test builds its own store, and
 * JUnit's TempDir gives it an empty directory.
 */
package win.nextbit.anynetgo.shared.geo

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import stubs.GatewayStub
import win.nextbit.anynetgo.shared.geo.GeoRuleSetStore.Source
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class GeoRuleSetStoreTest {
    private val gw = GatewayStub().start()
    private val mirror = gw.ruleSetMirror
    @TempDir lateinit var dir: File

    @AfterTest fun stop() = gw.stop()

    @Test fun seedDownloadUpdateAndList() {
        val geo = GeoRuleSetStore(dir, InMemoryKeyValueStore())
        // Fake bundled content is a prefix the store accepts as a rule set, followed by the tag.
        val bundled = { tag: String -> "SRS\u0001$tag".encodeToByteArray() }
        // The supplier returns null for geoip-ru, so that built-in set stays unusable after this
        // first seed.
        geo.seed("b1") { if (it == "geoip-ru") null else bundled(it) }
        assertFalse(geo.isUsable("geoip-ru", Source.BUILTIN))
        geo.removeLibraryTag("geoip-ir")
        // The tag is stored lowercased, as the library list below shows; the removed geoip-ir is
        // absent and the list is in alphabetical order.
        geo.addLibraryTag("GeoSite-Netflix")
        // Seeding again with the same build id fills in the set that was missing before.
        geo.seed("b1", bundled)
        assertEquals(GeoRuleSetStore.BUILTIN_TAGS.toSet(), geo.usableTags())
        assertEquals(listOf("geoip-cn", "geoip-ru", "geosite-cn", "geosite-netflix"), geo.libraryTags())

        val url = geo.resolveURL("geosite-netflix", mirror)!!
        // download returns true only when it stored new content: the unchanged second fetch
        // returns false, and the fetch after the stub changes the set returns true.
        assertTrue(geo.download("geosite-netflix", url) {})
        assertTrue(geo.isUsable("geosite-netflix", Source.LIBRARY))
        assertFalse(geo.download("geosite-netflix", url) {})
        gw.updateRuleSet("geosite-netflix")
        assertTrue(geo.download("geosite-netflix", url) {})
        // updateLibrary returns the tags whose content changed: first the three never downloaded,
        // then only the one the stub changed.
        assertEquals(listOf("geoip-cn", "geoip-ru", "geosite-cn"), geo.updateLibrary(mirror))
        gw.updateRuleSet("geoip-cn")
        assertEquals(listOf("geoip-cn"), geo.updateLibrary(mirror))

        val lib = File(dir, "library/geoip-cn.srs")
        assertEquals(lib.absolutePath, geo.allRuleSetFiles()["geoip-cn"])
        val info = geo.list(Source.LIBRARY).first { it.tag == "geoip-cn" }
        assertEquals(lib.length(), info.sizeBytes)
        assertNotNull(info.downloadedAtEpochMs)
        assertNull(geo.list(Source.BUILTIN).first().downloadedAtEpochMs)
    }

    @Test fun badDownloadsCustomUrlsAndRemoval() {
        val geo = GeoRuleSetStore(dir, InMemoryKeyValueStore())
        val tag = "geoip-us"
        geo.addLibraryTag(tag)
        // The custom URL is trimmed before it is stored.
        geo.setCustomURL(" ${gw.baseUrl}/static/update/manifest.json ", tag)
        assertEquals("${gw.baseUrl}/static/update/manifest.json", geo.resolveURL(tag, mirror))
        // Content that is not a rule set is rejected with this message and nothing is stored, so
        // updateLibrary has nothing to report for the tag.
        assertEquals("不是有效的规则集(.srs)", assertFailsWith<IllegalStateException> { geo.download(tag, geo.resolveURL(tag, mirror)!!) {} }.message)
        assertFalse(geo.isDownloaded(tag))
        assertEquals(emptyList(), geo.updateLibrary(mirror))
        // A blank custom URL clears the override, and resolveURL falls back to the mirror.
        geo.setCustomURL(" ", tag)
        assertTrue(geo.download(tag, geo.resolveURL(tag, mirror)!!) {})
        // A failed HTTP fetch reports its status, and the earlier good download stays usable.
        assertEquals("下载失败(404)", assertFailsWith<IllegalStateException> { geo.download(tag, "$mirror/none.srs") {} }.message)
        assertTrue(tag in geo.usableTags())
        // With an empty mirror, a geosite tag resolves to the public sing-geosite rule-set URL.
        assertEquals("https://raw.githubusercontent.com/SagerNet/sing-geosite/rule-set/geosite-x.srs", geo.resolveURL("geosite-x", ""))

        geo.setCustomURL("$mirror/x.srs", tag)
        // Removing a library tag deletes its file, its downloaded state and its custom URL.
        geo.removeLibraryTag(tag)
        assertFalse(File(dir, "library/$tag.srs").exists())
        assertFalse(geo.isDownloaded(tag))
        assertNull(geo.customURL(tag))
        assertFalse(tag in geo.usableTags())
    }
}
