package win.nextbit.anynetgo.shared.update

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Segmented downloader. Splits the body into up to [segments] byte ranges that are fetched in parallel, each into
 * its own temp part file, then assembles them in order. Because each segment owns its own part file, a retried
 * segment only touches its own bytes.
 * Also supports resumption (re-requesting only missing bytes per part file) and verification with SHA-256.
 */
class SegmentedDownloader(
    private val segments: Int = 4,
    private val maxRetriesPerSegment: Int = 6,
    private val connectTimeoutMs: Int = 3000,
    private val readTimeoutMs: Int = 30_000,
) {
    private companion object {
        /** Interval between throughput samples in [watchSpeed]. */
        const val SLOW_SAMPLE_MS = 1_000L
        /** Length of the window over which [watchSpeed] averages throughput. */
        const val SLOW_WINDOW_MS = 10_000L
    }

    private val _progress = MutableStateFlow(DownloadProgress(0, 0))
    val progress: StateFlow<DownloadProgress> = _progress.asStateFlow()

    /**
     * Fetch [url] to [destPath], verify it with [sha256] if specified, and return a [DownloadOutcome].
     * @param totalSize expected size from the manifest (0 means rely on the one from the server)
     * @param freshStart discard this artifact's existing part files and destination file and start from 0.
     * @param minSpeedBytesPerSec if the average throughput over the sampling window falls below this (bytes/s),
     * the download is stopped and [DownloadOutcome.TooSlow] is returned. `null` disables speed monitoring.
     * @param quickFail allow only one retry with a 500 ms delay; otherwise up to [maxRetriesPerSegment] retries
     * with a delay growing up to 8 s.
     */
    suspend fun download(
        url: String,
        destPath: String,
        totalSize: Long = 0L,
        sha256: String? = null,
        freshStart: Boolean = false,
        minSpeedBytesPerSec: Long? = null,
        quickFail: Boolean = false,
    ): DownloadOutcome = withContext(Dispatchers.IO) {
        runCatching {
            val dest = File(destPath)
            dest.parentFile?.mkdirs()

            val probe = probe(url, quickFail)
            // May be -1 when neither the manifest nor the server gives a size, which later forces
            // the single-stream path.
            val total = if (totalSize > 0) totalSize else probe.size
            // Manifest and server disagree on the size.
            if (totalSize > 0 && probe.size > 0 && probe.size != totalSize) {
                return@runCatching DownloadOutcome.Failed(
                    "size mismatch: manifest=$totalSize server=${probe.size}"
                )
            }

            // Fast path: if the file already exists and passes verification, done.
            if (dest.exists() && (if (sha256 != null) sha256Of(dest).equals(sha256, true) else total > 0 && dest.length() == total)) {
                _progress.value = DownloadProgress(dest.length(), dest.length())
                return@runCatching DownloadOutcome.Done(destPath)
            }

            // The tag ties part files to this hash or size, so parts of a different artifact at
            // the same path are never reused.
            val tag = partTag(sha256, total)
            // Remove part files left by other artifacts; freshStart also drops this artifact's own parts.
            cleanForeignParts(destPath, tag)
            if (freshStart) cleanOwnParts(destPath, tag)

            if (minSpeedBytesPerSec == null) {
                doDownload(url, destPath, dest, tag, total, quickFail, probe.acceptsRange)
            } else {
                // Download and speed watchdog run as siblings; a [TooSlowSignal] from the watchdog cancels the scope
                // and is turned into [DownloadOutcome.TooSlow]. Other failures reach the runCatching below.
                try {
                    coroutineScope {
                        val watchdog = launch { watchSpeed(minSpeedBytesPerSec) }
                        doDownload(url, destPath, dest, tag, total, quickFail, probe.acceptsRange)
                        // watchSpeed never returns, so without this cancel the coroutineScope
                        // would wait forever after the download finishes.
                        watchdog.cancel()
                    }
                } catch (e: TooSlowSignal) {
                    // The signal thrown in the watchdog cancels the download sibling, and
                    // coroutineScope rethrows it here.
                    return@runCatching DownloadOutcome.TooSlow(e.bytesPerSec)
                }
            }

            if (sha256 != null && !sha256Of(dest).equals(sha256, true)) {
                // Removes the mismatching file so the next call downloads it again.
                dest.delete(); deleteParts(destPath)
                return@runCatching DownloadOutcome.Failed("sha256 mismatch")
            }
            _progress.value = DownloadProgress(dest.length(), dest.length())
            DownloadOutcome.Done(destPath)
        }.getOrElse { e -> DownloadOutcome.Failed(e.message ?: e::class.simpleName ?: "download failed") }
    }

    /** If the size is known and Range is supported, downloads [segments] resumable parts in parallel and assembles
     * them; otherwise falls back to [singleStreamDownload]. */
    private suspend fun doDownload(
        url: String,
        destPath: String,
        dest: File,
        tag: String,
        total: Long,
        quickFail: Boolean = false,
        acceptsRange: Boolean = false,
    ) {
        if (!(total > 0 && acceptsRange)) {
            // Range unsupported or size unknown → single stream
            singleStreamDownload(url, dest, total, quickFail); return
        }
        val n = segments.coerceAtLeast(1)
        val part = (total + n - 1) / n
        // Ceil division can leave trailing starts at or past the end, so they are dropped.
        // Example: total=10, n=4 gives part=3 and bounds (0,3),(3,6),(6,9),(9,10); total=3, n=4
        // gives only 0,1,2.
        val starts = (0 until n).map { it * part }.filter { it < total }
        val bounds = starts.map { s -> s to minOf(s + part, total) }
        // Progress is seeded from the bytes already in part files, so a resumed download does not
        // restart its counter at 0.
        val done = AtomicLong(bounds.sumOf { (s, e) -> partProgress(destPath, tag, s, e - s) })
        _progress.value = DownloadProgress(done.get(), total)
        // Download segments in parallel (each writes only to its own part file; resume based on existing part length).
        coroutineScope {
            bounds.map { (s, e) -> async { downloadSegment(url, destPath, tag, s, e, done, total, quickFail) } }.awaitAll()
        }
        // Reached only when every segment succeeded. awaitAll rethrows the first failure, and the
        // part files stay on disk for a later resume.
        assemble(destPath, tag, starts, dest)
        // Removes every ".part" file of this destination, whatever its tag.
        deleteParts(destPath)
    }

    /**
     * Speed watchdog. Samples the downloaded byte count every [SLOW_SAMPLE_MS]; once a full [SLOW_WINDOW_MS] window
     * is available and its average rate is below [minBytesPerSec], throws [TooSlowSignal]. Never returns normally.
     */
    private suspend fun watchSpeed(minBytesPerSec: Long) {
        val samples = ArrayDeque<Pair<Long, Long>>()
        // At least two samples are needed to form a difference.
        val windowSamples = (SLOW_WINDOW_MS / SLOW_SAMPLE_MS).toInt().coerceAtLeast(2)
        while (true) {
            delay(SLOW_SAMPLE_MS)
            samples.addLast(System.currentTimeMillis() to _progress.value.downloaded)
            if (samples.size > windowSamples) samples.removeFirst()
            // No rate is judged until the window is full, about ten samples after start.
            if (samples.size < windowSamples) continue
            val (t0, b0) = samples.first()
            val (t1, b1) = samples.last()
            // Guards against division by zero when both timestamps are equal.
            val ms = (t1 - t0).coerceAtLeast(1)
            // Example: 50_000 bytes between the first and last sample, 9_000 ms apart, gives 5_555
            // B/s.
            val rate = (b1 - b0) * 1000 / ms  // bytes/sec
            if (rate < minBytesPerSec) throw TooSlowSignal(rate)
        }
    }

    /** Fallback for when there is no Range support or the size is unknown: whole download to [dest] (no resume). */
    private suspend fun singleStreamDownload(url: String, dest: File, total: Long, quickFail: Boolean = false) {
        var attempt = 0
        while (true) {
            try {
                val c = openHttp(url).apply { connectTimeout = connectTimeoutMs; readTimeout = readTimeoutMs; instanceFollowRedirects = true }
                try {
                    val code = c.responseCode
                    check(code in 200..299) { "HTTP $code" }
                    // The expected size passed in takes precedence over the server's
                    // Content-Length.
                    val len = if (total > 0) total else c.getHeaderFieldLong("Content-Length", -1L)
                    c.inputStream.use { input ->
                        dest.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var got = 0L
                            while (true) {
                                // Blocking reads do not observe cancellation on their own.
                                currentCoroutineContext().ensureActive()  // react to cancellation while downloading
                                val r = input.read(buf)
                                if (r < 0) break
                                out.write(buf, 0, r)
                                got += r
                                // When the length is unknown, got + 1 keeps downloaded below the
                                // reported total while streaming.
                                _progress.value = DownloadProgress(got, if (len > 0) len else got + 1)
                            }
                            // Raised inside the try, so it is retried. The next attempt rewrites
                            // dest from 0 because outputStream truncates it.
                            if (len > 0 && got < len) error("stream ended early ($got/$len)")
                        }
                    }
                    return
                } finally { c.disconnect() }
            } catch (ce: CancellationException) {
                throw ce  // cancellation is not retried
            } catch (e: Exception) {
                // Default backoff is 1 s, 2 s, 3 s and so on, capped at 8 s. With 6 retries that
                // is at most 7 attempts; quickFail allows 2.
                attempt++
                if (attempt > (if (quickFail) 1 else maxRetriesPerSegment)) throw e
                delay(if (quickFail) 500L else minOf(1_000L * attempt, 8_000L))
            }
        }
    }

    /** Deletes all part files (".part*") belonging to [destPath]. */
    private fun deleteParts(destPath: String) {
        val f = File(destPath)
        f.parentFile?.listFiles { c -> c.name.startsWith(f.name + ".part") }?.forEach { it.delete() }
    }

    /** Tag for part file names: the first 12 lowercase chars of [sha256], or a size-based tag when no hash is given. */
    private fun partTag(sha256: String?, total: Long): String =
        sha256?.takeIf { it.isNotBlank() }?.lowercase()?.take(12) ?: "s$total"

    /**
     * The start offset in the name identifies the segment; the tag prefix lets the cleanup
     * functions select parts by artifact.
     */
    private fun partName(destPath: String, tag: String, start: Long) = "$destPath.part.$tag.$start"

    /** Deletes this artifact's own part files (matching [tag]) and the destination file. */
    private fun cleanOwnParts(destPath: String, tag: String) {
        val f = File(destPath)
        val dir = f.parentFile ?: return
        // The trailing dot stops one tag matching another that begins with it, e.g. "s100." does
        // not match "s1000.".
        val ownPrefix = f.name + ".part.$tag."
        dir.listFiles { c -> c.name.startsWith(ownPrefix) }?.forEach { it.delete() }
        f.delete()
    }

    /** Deletes part files of [destPath] whose tag differs from [tag]. */
    private fun cleanForeignParts(destPath: String, tag: String) {
        val f = File(destPath)
        val dir = f.parentFile ?: return
        val pref = f.name + ".part"
        val keep = f.name + ".part.$tag."
        dir.listFiles { c -> c.name.startsWith(pref) && !c.name.startsWith(keep) }?.forEach { it.delete() }
    }

    /** Bytes already downloaded in a part file (its length, capped at [want]). */
    private fun partProgress(destPath: String, tag: String, start: Long, want: Long): Long {
        val f = File(partName(destPath, tag, start))
        // Capped at want so an oversized part cannot push progress past the segment size.
        return if (f.exists()) minOf(f.length(), want) else 0L
    }

    /**
     * Downloads [start, endExclusive) into its own part file, resuming from the part's current length.
     * On 206 the part is continued; on 200 (Range ignored) the part is restarted from 0 and the body is read
     * from the segment's start.
     */
    private suspend fun downloadSegment(url: String, destPath: String, tag: String, start: Long, endExclusive: Long, done: AtomicLong, total: Long, quickFail: Boolean = false) {
        val part = File(partName(destPath, tag, start))
        val want = endExclusive - start
        var attempt = 0
        while (true) {
            // Recomputed on every attempt from the part file's length, so a retry continues where
            // the failed attempt stopped.
            var have = if (part.exists()) minOf(part.length(), want) else 0L
            // A complete part makes no request at all.
            if (have >= want) return
            try {
                val c = openHttp(url).apply {
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    instanceFollowRedirects = true
                    // HTTP Range ends are inclusive, hence endExclusive - 1.
                    setRequestProperty("Range", "bytes=${start + have}-${endExclusive - 1}")
                }
                try {
                    val code = c.responseCode
                    when (code) {
                        206 -> { /* Range honored: continue the part */ }
                        200 -> { /* Range ignored: restart the part from 0 */
                            if (have > 0) {
                                // Bytes already counted for this part are subtracted so the shared
                                // counter does not count them twice after the restart.
                                part.delete(); done.addAndGet(-have); have = 0
                                _progress.value = DownloadProgress(done.get(), total)
                            }
                        }
                        else -> error("HTTP $code")
                    }
                    c.inputStream.use { input ->
                        // A 200 body is the whole file, so the bytes before this segment are skipped.
                        if (code == 200) input.skipNBytes(start)
                        RandomAccessFile(part, "rw").use { raf ->
                            raf.seek(have)
                            val buf = ByteArray(64 * 1024)
                            // Reading is bounded by want, so body bytes past this segment's end
                            // are never written to the part.
                            while (have < want) {
                                currentCoroutineContext().ensureActive()
                                val r = input.read(buf, 0, minOf(buf.size.toLong(), want - have).toInt())
                                if (r < 0) break
                                raf.write(buf, 0, r)
                                have += r
                                done.addAndGet(r.toLong())
                                _progress.value = DownloadProgress(done.get(), total)
                            }
                        }
                    }
                } finally { c.disconnect() }
                if (have >= want) return
                // Thrown inside the try, so a short body goes through the same retry path as a
                // network error.
                error("stream ended early ($have/$want)")
            } catch (ce: CancellationException) {
                throw ce  // cancellation is not retried
            } catch (e: Exception) {
                attempt++
                if (attempt > (if (quickFail) 1 else maxRetriesPerSegment)) throw e
                delay(if (quickFail) 500L else minOf(1_000L * attempt, 8_000L))
            }
        }
    }

    /** Concatenates the part files of all [starts] in ascending order into [dest]. */
    private fun assemble(destPath: String, tag: String, starts: List<Long>, dest: File) {
        dest.outputStream().use { out ->
            for (s in starts.sorted()) {
                File(partName(destPath, tag, s)).inputStream().use { it.copyTo(out) }
            }
        }
    }

    /** Result of [probe]: total size (-1 if unknown) and whether ranged requests are honored. */
    private class Probe(val size: Long, val acceptsRange: Boolean)

    /** Thrown by [probe] when [failFast] is set and the first request fails. */
    private class HostUnreachable(url: String, cause: Throwable) :
        IOException("unreachable: $url (${cause.message ?: cause::class.simpleName})", cause)

    /**
     * Determines the size and Range support with a GET for `bytes=0-0` (206 means Range is supported, the size comes
     * from Content-Range). If that yields no size, falls back to a HEAD request for Content-Length.
     * With [failFast], a failure of the first request throws [HostUnreachable].
     */
    private fun probe(url: String, failFast: Boolean = false): Probe {
        val r = runCatching {
            val c = openHttp(url).apply {
                requestMethod = "GET"
                setRequestProperty("Range", "bytes=0-0")
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = true
            }
            try {
                // Example: "Content-Range: bytes 0-0/12345" gives size 12345. A missing or
                // unparsable total gives -1 while still marking Range as supported.
                if (c.responseCode == 206) {
                    Probe(c.getHeaderField("Content-Range")?.substringAfter('/', "")?.toLongOrNull() ?: -1L, true)
                } else {
                    val code = c.responseCode
                    Probe(if (code in 200..299) c.getHeaderFieldLong("Content-Length", -1L) else -1L, false)
                }
            } finally { c.disconnect() }
        }
        /**
         * failFast applies only to this first request; a failing HEAD just yields an unknown size.
         */
        r.exceptionOrNull()?.let {
            // Cancellation is rethrown rather than folded into a probe result.
            if (it is CancellationException) throw it
            if (failFast) throw HostUnreachable(url, it)
        }
        /**
         * Otherwise the HEAD result replaces this one, and it always reports no Range support.
         */
        r.getOrNull()?.takeIf { it.size > 0 }?.let { return it }  // size already known; no HEAD needed
        return runCatching {
            val c = openHttp(url).apply {
                requestMethod = "HEAD"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = true
            }
            try {
                Probe(if (c.responseCode in 200..299) c.getHeaderFieldLong("Content-Length", -1L) else -1L, false)
            } finally { c.disconnect() }
        }.getOrDefault(Probe(-1L, false))
    }

    /** A plain connection to [url]; callers set method, timeouts and headers. */
    private fun openHttp(url: String): HttpURLConnection = URI(url).toURL().openConnection() as HttpURLConnection

    /** File SHA-256 (lowercase hex). */
    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val r = input.read(buf); if (r < 0) break; md.update(buf, 0, r) }
        }
        // For a Byte argument "%02x" prints the unsigned value, e.g. -1 becomes "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Thrown by [watchSpeed] when the average throughput over the window is below the minimum. */
    private class TooSlowSignal(val bytesPerSec: Long) : Exception("download too slow: $bytesPerSec B/s")
}
