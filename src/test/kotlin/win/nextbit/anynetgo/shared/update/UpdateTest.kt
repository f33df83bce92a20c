/*
 * Covers the update path against a GatewayStub that serves a manifest and a release file.
 * VersionChecker reads manifests across fallback URLs, and UpdateChannels and ReleaseMirrors build
 * candidate channel names and download URLs. SourceSelector ranks sources by probing them and by
 * throughput, and it remembers a winner. SegmentedDownloader fetches in ranges, resumes from part
 * files and verifies size and SHA-256. Each test gets its own gateway and client, and stop shuts
 * both down after every test.
 */
package win.nextbit.anynetgo.shared.update

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import stubs.GatewayStub
import win.nextbit.anynetgo.shared.crypto.CryptoPrimitives
import win.nextbit.anynetgo.shared.store.InMemoryKeyValueStore

class UpdateTest {
    private val gw = GatewayStub().start()
    private val http = HttpClient(CIO)
    /**
     * A loopback URL on port 1, placed ahead of the real manifest URL as a source that fails.
     */
    private val dead = "http://127.0.0.1:1/m.json"
    private val size = gw.releaseBytes.size.toLong()
    /**
     * The SHA-256 of the release bytes in lowercase hex, two digits per byte.
     */
    private val sha = CryptoPrimitives.sha256(gw.releaseBytes).joinToString("") { "%02x".format(it) }
    /**
     * The release URL moved onto the /mirror base, in the form ReleaseMirrors produces.
     */
    private val mirrored = "${gw.baseUrl}/mirror/static/update/AnyNetGo-${GatewayStub.RELEASE_VERSION}.bin"
    @TempDir lateinit var dir: File

    @AfterTest fun stop() { http.close(); gw.stop() }

    @Test fun versionCheckOnTheManifest() = runBlocking<Unit> {
        val vc = VersionChecker(http)
        val urls = listOf(dead, gw.manifestUrl)
        // The first URL fails, so the result must come from the manifest URL; the platforms are
        // passed as a list, ios then jvm.
        val a = assertIs<UpdateState.Available>(vc.check(listOf("ios", "jvm"), 150, urls, "en"))
        assertEquals(GatewayStub.RELEASE_BUILD to gw.releaseUrl, a.build to a.url)
        assertEquals("Fixes and improvements" to false, a.notes to a.mandatory)
        assertEquals(size to sha, a.size to a.sha256)
        assertEquals(listOf("${gw.baseUrl}/mirror"), a.mirrors)
        // Asking in fr still returns the English notes.
        assertEquals("Fixes and improvements", (vc.check(listOf("jvm"), 150, urls, "fr") as UpdateState.Available).notes)
        // Build 99 is flagged mandatory, while build 150 above is not.
        assertTrue((vc.check(listOf("jvm"), 99, urls) as UpdateState.Available).mandatory)
        assertEquals(UpdateState.UpToDate, vc.check(listOf("jvm"), GatewayStub.RELEASE_BUILD, urls))
        // A platform the manifest lacks gives Unknown, and so does a list holding only the failing
        // URL.
        assertEquals(UpdateState.Unknown, vc.check(listOf("ios"), 1, urls))
        assertEquals(UpdateState.Unknown, vc.check(listOf("jvm"), 1, listOf(dead)))
    }

    @Test fun channelsAndMirrors() {
        // With an arch, the arch-specific channel comes first and then the plain one; a blank arch
        // yields only the plain one.
        assertEquals(listOf("stable-arm64", "stable"), UpdateChannels.candidates("stable", "arm64"))
        assertEquals(listOf("stable"), UpdateChannels.candidates("stable", " "))
        // The original URL comes first; the mirror spellings with and without a trailing slash
        // give a single candidate, and the base without a scheme is dropped.
        assertEquals(listOf(gw.releaseUrl, mirrored), ReleaseMirrors.candidatesFor(gw.releaseUrl, listOf("${gw.baseUrl}/mirror/", "no-scheme", "${gw.baseUrl}/mirror")))
        // With no mirrors given, the origin host on port 2053 gains two more hosts; without that
        // port it gains none, and a file URL ignores even explicit mirrors.
        assertEquals(
            listOf("https://release.origin.example:2053/a.bin", "https://release.primary.example/a.bin", "https://release-bucket.mirror.example/a.bin"),
            ReleaseMirrors.candidatesFor("https://release.origin.example:2053/a.bin"),
        )
        assertEquals(listOf("https://release.origin.example/a.bin"), ReleaseMirrors.candidatesFor("https://release.origin.example/a.bin"))
        assertEquals(listOf("file:///a.bin"), ReleaseMirrors.candidatesFor("file:///a.bin", listOf("http://m")))
    }

    @Test fun sourceRanking() = runBlocking<Unit> {
        // The two bad sources are a refused URL and the manifest URL, whose size differs from the
        // release size.
        val bad = listOf("http://127.0.0.1:1/a.bin", gw.manifestUrl)
        val good = setOf(mirrored, gw.releaseUrl)
        for (streams in listOf(1, 2)) {
            // Checked with one and with two streams: a good source ranks first, the bad ones keep
            // their input order, and their samples record the error and the size mismatch.
            val (ranked, samples) = SourceSelector.rank(this, http, bad + good, size, streams)
            assertTrue(ranked.first() in good)
            assertEquals(bad, ranked.filter { it in bad })
            assertNotNull(samples.first { it.url == bad[0] }.error)
            assertTrue(samples.first { it.url == bad[1] }.sizeMismatch)
        }
        val s = listOf(SourceSample("a", 100, 100), SourceSample("b", 0, 10), SourceSample("c", 400, 100), SourceSample("d", 100, 100))
        // Ordered by the ratio of the two sample numbers: c at 400/100 first, then a and d at
        // 100/100 in input order, then b at 0/10, and e, which has no sample, last.
        assertEquals(listOf("c", "a", "d", "b", "e"), SourceSelector.rankByThroughput(listOf("a", "b", "c", "d", "e"), s))

        val kv = InMemoryKeyValueStore()
        SourceSelector.rememberWinner(kv, "a", 1000)
        // A winner stored at 1000 is still returned at exactly 1000 plus WINNER_FRESH_MS but not
        // one ms later; a time before it was stored, or a list without it, also gives null.
        assertEquals("a", SourceSelector.freshWinner(kv, listOf("b", "a"), 1000 + SourceSelector.WINNER_FRESH_MS))
        assertNull(SourceSelector.freshWinner(kv, listOf("a"), 1001 + SourceSelector.WINNER_FRESH_MS))
        assertNull(SourceSelector.freshWinner(kv, listOf("a"), 999))
        assertNull(SourceSelector.freshWinner(kv, listOf("b"), 1000))
    }

    @Test fun segmentedDownloadResumesAndVerifies() = runBlocking<Unit> {
        val dest = File(dir, "app.bin")
        // The part file whose name carries s plus the size and segment 0 is resumed as it stands,
        // so the first 1000 bytes of the result stay zero; the part file with the other tag does
        // not survive.
        File(dir, "app.bin.part.s$size.0").writeBytes(ByteArray(1000))
        File(dir, "app.bin.part.0123456789ab.0").writeBytes(ByteArray(10))
        val dl = SegmentedDownloader(segments = 4)
        // With no sha given, the zeroed prefix passes, and the finished file is the only entry
        // left in dir.
        assertEquals(DownloadOutcome.Done(dest.path), dl.download(gw.releaseUrl, dest.path, size))
        val got = dest.readBytes()
        assertTrue(got.copyOf(1000).all { it == 0.toByte() })
        assertTrue(got.copyOfRange(1000, got.size).contentEquals(gw.releaseBytes.copyOfRange(1000, got.size)))
        assertEquals(listOf("app.bin"), dir.list()!!.toList())
        // Progress ends at size out of size.
        assertEquals(DownloadProgress(size, size), dl.progress.value)

        // The uppercase digest is accepted, and this download leaves the full release bytes in
        // dest.
        assertEquals(DownloadOutcome.Done(dest.path), dl.download(mirrored, dest.path, size, sha.uppercase()))
        assertTrue(dest.readBytes().contentEquals(gw.releaseBytes))
        // A digest that does not match fails and deletes the destination.
        assertEquals(DownloadOutcome.Failed("sha256 mismatch"), dl.download(gw.releaseUrl, dest.path, size, "0".repeat(64)))
        assertFalse(dest.exists())
        // An expected size one larger than the server's size fails with both values in the
        // message.
        assertEquals(DownloadOutcome.Failed("size mismatch: manifest=${size + 1} server=$size"), dl.download(gw.releaseUrl, dest.path, size + 1))
    }

    @Test fun segmentedDownloadWhenSegmentsGetTheWholeFile() = runBlocking<Unit> {
        // Honours the probe's bytes=0-0 only; each segment request is answered 200 with the whole file.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Only the exact bytes=0-0 probe gets a 206 with Content-Range; every other request
            // gets a 200 with the full body, so the download must succeed even though its ranges
            // are ignored.
            createContext("/") { ex ->
                val probe = ex.requestHeaders.getFirst("Range") == "bytes=0-0"
                if (probe) ex.responseHeaders.set("Content-Range", "bytes 0-0/$size")
                val body = if (probe) gw.releaseBytes.copyOf(1) else gw.releaseBytes
                ex.sendResponseHeaders(if (probe) 206 else 200, body.size.toLong())
                // runCatching absorbs write errors if the client closes the connection early.
                runCatching { ex.responseBody.use { it.write(body) } }
            }
            start()
        }
        try {
            val dest = File(dir, "r.bin")
            val out = SegmentedDownloader(segments = 4).download("http://127.0.0.1:${server.address.port}/r.bin", dest.path, size, sha)
            assertEquals(DownloadOutcome.Done(dest.path), out)
        } finally { server.stop(0) }
    }

    @Test fun segmentedDownloadTooSlow() = runBlocking<Unit> {
        // A missing file with a minimum speed of 1 byte per second ends as TooSlow with 0 bytes.
        val out = SegmentedDownloader().download("${gw.baseUrl}/static/none.bin", File(dir, "x").path, 1000, minSpeedBytesPerSec = 1)
        assertEquals(DownloadOutcome.TooSlow(0), out)
    }
}
