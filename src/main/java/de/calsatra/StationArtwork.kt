/*
 * Finds, downloads and caches small logo bitmaps for radio stations, given either a logo URL or a
 * station name and country code. Without a URL, load searches station catalogs from discovered API
 * servers and lets StationNameMatcher pick a match; thumbnail then fetches the image and decode
 * shrinks it. Each lookup checks an in-memory LruCache holding Timed entries, then files in the
 * app cache directory, and only then makes HTTPS requests, which run on a small shared thread pool
 * through blocking. Public calls pass through operation, which runs one call at a time per
 * instance and turns any non-cancellation failure into null. Failed lookups are cached for two
 * minutes so repeated calls don't hit the network.
 */
package de.calsatra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class StationArtwork(context: Context) {
    /**
     * Holds every cache file: .json catalogs, .png thumbnails and the temporary files from
     * writeFile, which also prunes the folder.
     */
    private val directory = File(context.applicationContext.cacheDir, "station-artwork-v1")
    private val mutex = Mutex()
    /**
     * Keyed by the SHA-256 hex of country plus lowercased normalized query, so the same key also
     * names the .json file on disk.
     */
    private val catalogs = LruCache<String, Timed<Catalog>>(64)
    /**
     * URL digests whose download or decode failed; only the entry's freshness is read, never its
     * Boolean.
     */
    private val misses = LruCache<String, Timed<Boolean>>(128)
    /**
     * The 4 MiB budget is counted in bytes: a 256x256 ARGB_8888 thumbnail takes 262,144 bytes, so
     * about 16 fit.
     */
    private val bitmaps = object : LruCache<String, Timed<Bitmap>>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Timed<Bitmap>): Int = value.value.allocationByteCount
    }
    /**
     * Set to null when every tried host fails, so the next catalog lookup repeats discovery.
     */
    private var hosts: Timed<List<String>>? = null

    /**
     * complete is false when the server had more rows than the limit, when rows were skipped, or
     * when no host answered.
     */
    private data class Catalog(val stations: List<StationLogo>, val complete: Boolean)

    suspend fun load(name: String, countryCode: String, logoUrl: String? = null): Bitmap? {
        /**
         * Without a URL, a name the matcher doesn't know returns null before any cache or network
         * work.
         */
        if (logoUrl == null && !StationNameMatcher.isKnown(name)) return null
        return operation {
            val logo = if (logoUrl != null) {
                secureUrl(logoUrl, upgrade = true) ?: return@operation null
            } else {
                val country = StationNameMatcher.country(countryCode) ?: return@operation null
                var selected: String? = null
                // Queries are tried in order and the first complete catalog with a match wins;
                // incomplete catalogs are skipped, since the right station may be among the rows
                // left out.
                for (query in StationNameMatcher.queries(name)) {
                    val catalog = catalog(query, country)
                    if (catalog.complete) {
                        selected = StationNameMatcher.choose(name, country, catalog.stations)?.url
                        if (selected != null) break
                    }
                }
                selected ?: return@operation null
            }
            thumbnail(logo)
        }
    }

    suspend fun search(name: String, countryCode: String): List<StationLogo> {
        if (!StationNameMatcher.isKnown(name)) return emptyList()
        val country = StationNameMatcher.country(countryCode) ?: return emptyList()
        // Unlike load, a single catalog for the raw name is used, and it is used even when
        // incomplete.
        return operation {
            val catalog = catalog(name, country)
            catalog.stations
                .filter { it.url.isNotBlank() && it.stationId.isNotBlank() }
                .distinctBy { logo -> logo.stationId to logo.url }
                .sortedWith(
                    compareBy<StationLogo> {
                        // false sorts before true, so exact matches after normalization come
                        // first, then names in lowercase order, then station IDs to keep ties
                        // stable.
                        StationNameMatcher.normalize(it.name) != StationNameMatcher.normalize(name)
                    }.thenBy { it.name.lowercase() }
                        .thenBy { it.stationId }
                )
                .take(SEARCH_LIMIT)
        } ?: emptyList()
    }

    /**
     * The mutex lets one operation per instance run at a time, while the companion Semaphore caps
     * running operations across all instances at two. ensureActive after waiting stops a cancelled
     * caller from starting work. Cancellation is rethrown; any other Exception gives null.
     */
    private suspend fun <T> operation(block: suspend () -> T?): T? = withContext(Dispatchers.IO) {
        mutex.withLock {
            permits.acquire()
            try {
                coroutineContext.ensureActive()
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                null
            } finally {
                permits.release()
            }
        }
    }

    private suspend fun catalog(name: String, country: String): Catalog {
        // Control characters and underscores become spaces and whitespace runs collapse, e.g. "
        // Radio__One\t" becomes "Radio One"; case is kept for the query and lowered only for the
        // key.
        val normalizedName = name.trim()
            .replace(Regex("[\\p{Cntrl}_]+"), " ")
            .replace(Regex("\\s+"), " ")
        val key = digest("$country\n${normalizedName.lowercase()}")
        // Memory is checked first, then disk; a disk hit is copied back into memory.
        catalogs.get(key)?.takeIf(Timed<Catalog>::fresh)?.let { return it.value }
        readMetadata(key, country)?.let {
            catalogs.put(key, it)
            return it.value
        }
        // One row more than the limit shows whether the result was cut off.
        val query = "name=${URLEncoder.encode(normalizedName, "UTF-8")}&countrycode=$country&limit=${SEARCH_LIMIT + 1}"
        // Up to three shuffled hosts are tried; a host whose request fails or whose body is not a
        // JSON array is skipped.
        for (host in serverHosts().shuffled().take(3)) {
            coroutineContext.ensureActive()
            val json = request("https://$host/json/stations/search?$query", METADATA_BYTES, false)
                ?: continue
            val parsed = safely { parseStations(JSONArray(json.toString(Charsets.UTF_8)), country) }
                ?: continue
            // A catalog is kept for a day only if it is complete and the matcher finds a station
            // in it; otherwise it lasts two minutes so the lookup is retried soon.
            val ttl = if (parsed.complete && StationNameMatcher.choose(name, country, parsed.stations) != null) {
                METADATA_TTL
            } else NEGATIVE_TTL
            Timed(parsed, System.currentTimeMillis(), ttl).also {
                catalogs.put(key, it)
                writeMetadata(key, it)
            }
            return parsed
        }
        hosts = null
        // This empty, incomplete result is cached in memory only and is never written to disk.
        return Catalog(emptyList(), false).also { catalogs.put(key, Timed(it, System.currentTimeMillis(), NEGATIVE_TTL)) }
    }

    private fun parseStations(array: JSONArray, country: String): Catalog {
        // SEARCH_LIMIT + 1 rows were requested, so receiving 51 marks the result as cut off; the
        // loop still parses up to 51 rows, and search trims to 50.
        var complete = array.length() <= SEARCH_LIMIT
        val stations = ArrayList<StationLogo>()
        for (index in 0 until minOf(array.length(), SEARCH_LIMIT + 1)) {
            val item = array.optJSONObject(index)
            if (item == null) {
                complete = false
                continue
            }
            val stationName = item.optString("name").trim()
            val stationCountry = StationNameMatcher.country(item.optString("countrycode"))
            val stationId = item.optString("stationuuid").trim()
            // A rejected row makes the catalog incomplete, so load will not choose from it.
            if (stationName.isBlank() || stationName.length > 256 || stationCountry != country || stationId.length !in 1..128) {
                complete = false
                continue
            }
            // A favicon that secureUrl rejects is stored as an empty string, which search filters
            // out.
            stations.add(StationLogo(stationName, secureUrl(item.optString("favicon"), upgrade = true).orEmpty(), stationCountry, stationId))
        }
        return Catalog(stations, complete)
    }

    private suspend fun serverHosts(): List<String> {
        // Reverse-resolves each address of the shared discovery name and keeps only canonical
        // names matching the per-server pattern, leaving out the shared name itself.
        hosts?.takeIf(Timed<List<String>>::fresh)?.let { return it.value }
        // The whole lookup, including reverse DNS for up to 12 addresses, is bounded by 4 s; a
        // timeout or error yields an empty list.
        val discovered = blocking(4_000) {
            InetAddress.getAllByName("all.api.radio-browser.info")
                .take(12)
                .mapNotNull {
                    checkInterrupted()
                    it.canonicalHostName.lowercase().trimEnd('.').takeIf { host ->
                        host.matches(Regex("[a-z0-9-]+\\.api\\.radio-browser\\.info")) &&
                            host != "all.api.radio-browser.info"
                    }
                }
                .distinct()
        } ?: emptyList()
        // An empty list is cached for two minutes, a non-empty one for an hour.
        hosts = Timed(discovered, System.currentTimeMillis(), if (discovered.isEmpty()) NEGATIVE_TTL else HOST_TTL)
        return discovered
    }

    private suspend fun thumbnail(url: String): Bitmap? {
        val key = digest(url)
        // Recycled bitmaps are skipped, because they can no longer be drawn.
        bitmaps.get(key)?.takeIf(Timed<Bitmap>::fresh)?.let {
            if (!it.value.isRecycled) return it.value
        }
        if (misses.get(key)?.fresh() == true) return null
        readFile("$key.png", IMAGE_BYTES, IMAGE_TTL)?.let(::decode)?.let {
            // A disk hit takes the file's modification time as its creation time, so the memory
            // entry expires together with the file.
            bitmaps.put(key, Timed(it, File(directory, "$key.png").lastModified(), IMAGE_TTL))
            return it
        }
        val decoded = request(url, IMAGE_BYTES, true)?.let(::decode)
        // A caller cancelled during the download stops here, before recording a miss or writing a
        // file.
        coroutineContext.ensureActive()
        if (decoded == null) {
            misses.put(key, Timed(true, System.currentTimeMillis(), NEGATIVE_TTL))
            return null
        }
        bitmaps.put(key, Timed(decoded, System.currentTimeMillis(), IMAGE_TTL))
        // Compressing or writing failures are ignored; the decoded bitmap is returned either way.
        safely {
            val output = ByteArrayOutputStream()
            if (decoded.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                writeFile("$key.png", output.toByteArray())
            }
        }
        return decoded
    }

    /**
     * The first pass reads only the header; images over 4096 px on a side or over 4,194,304 pixels
     * are rejected. For 3000x2000 the sample size doubles to 8 (3000/8 = 375 ≤ 512), giving about
     * 375x250, which is then scaled to 256x171 (scale 256/375 ≈ 0.683).
     */
    private fun decode(bytes: ByteArray): Bitmap? = safely {
        if (bytes.isEmpty() || bytes.size > IMAGE_BYTES) return@safely null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096 ||
            bounds.outWidth.toLong() * bounds.outHeight > 4_194_304
        ) return@safely null
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 512) sampleSize *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return@safely null
        val largestDimension = maxOf(decoded.width, decoded.height)
        // Images already within TARGET_SIZE are returned as decoded, never scaled up.
        if (largestDimension <= TARGET_SIZE) return@safely decoded
        val scale = TARGET_SIZE.toDouble() / largestDimension
        try {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).roundToInt().coerceAtLeast(1),
                (decoded.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
        } finally {
            // The larger intermediate bitmap is freed once the scaled copy exists or scaling
            // fails.
            decoded.recycle()
        }
    }

    /**
     * Redirects are followed by hand so each target goes through secureUrl again without upgrade,
     * so a redirect to http ends the request. There are at most four connections, so at most three
     * redirects are followed.
     */
    private suspend fun request(url: String, maxBytes: Int, image: Boolean): ByteArray? =
        blocking(6_000) { active ->
            var currentUrl = secureUrl(url, upgrade = false) ?: return@blocking null
            repeat(4) {
                checkInterrupted()
                val connection = URL(currentUrl).openConnection() as HttpsURLConnection
                // Publishing the connection lets invokeOnCancellation in blocking disconnect it
                // from another thread; compareAndSet clears it only if it is still this
                // connection.
                active.set(connection)
                try {
                    checkInterrupted()
                    connection.connectTimeout = 2_500
                    connection.readTimeout = 2_500
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("User-Agent", "CalsaTra/0.2.0")
                    connection.setRequestProperty("Accept", if (image) "image/*" else "application/json")
                    // Only identity encoding is accepted, so maxBytes limits the real body size.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    val code = connection.responseCode
                    if (code in listOf(301, 302, 303, 307, 308)) {
                        if (it == 3) return@blocking null
                        val next = connection.getHeaderField("Location") ?: return@blocking null
                        currentUrl = secureUrl(URL(URL(currentUrl), next).toString(), upgrade = false)
                            ?: return@blocking null
                        return@repeat
                    }
                    // contentLengthLong is -1 when the length is unknown, which passes here;
                    // readBounded still enforces the limit while reading.
                    if (code != HttpsURLConnection.HTTP_OK ||
                        connection.contentLengthLong > maxBytes
                    ) return@blocking null
                    connection.contentEncoding?.let { encoding ->
                        if (!encoding.equals("identity", ignoreCase = true)) return@blocking null
                    }
                    val contentType = connection.contentType.orEmpty().substringBefore(';').trim().lowercase()
                    if (image && !contentType.startsWith("image/") &&
                        contentType != "application/octet-stream" && contentType.isNotEmpty()
                    ) return@blocking null
                    if (!image && contentType != "application/json" && contentType.isNotEmpty()) return@blocking null
                    return@blocking connection.inputStream.use { readBounded(it, maxBytes) }
                } finally {
                    active.compareAndSet(connection, null)
                    connection.disconnect()
                }
            }
            null
        }

    /**
     * Runs block on the shared pool and suspends until it finishes, returning null on timeout,
     * error or a full queue. On timeout or cancellation the task is interrupted, its open
     * connection is disconnected to unblock I/O, and purge drops cancelled tasks still waiting in
     * the queue.
     */
    private suspend fun <T> blocking(timeoutMillis: Long, block: (AtomicReference<HttpsURLConnection?>) -> T?): T? =
        withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                val active = AtomicReference<HttpsURLConnection?>(null)
                try {
                    val future = workers.submit(Runnable {
                        // A task that starts after its caller has gone does no work.
                        if (!continuation.isActive) return@Runnable
                        val result = safely { block(active) }
                        continuation.resume(result)
                    })
                    continuation.invokeOnCancellation {
                        future.cancel(true)
                        active.getAndSet(null)?.disconnect()
                        workers.purge()
                    }
                } catch (_: RejectedExecutionException) {
                    // The pool has two threads and eight queue slots; a submission beyond that is
                    // rejected and counts as no result.
                    continuation.resume(null)
                }
            }
        }

    /**
     * Stored rows pass through parseStations again; the catalog stays complete only if both the
     * stored flag and the re-parse agree. The stored ttl is clamped to at most a day, and
     * freshness uses the stored created time on top of readFile's one-day file age check.
     */
    private fun readMetadata(key: String, country: String): Timed<Catalog>? = safely {
        val bytes = readFile("$key.json", METADATA_BYTES, METADATA_TTL) ?: return null
        val json = JSONObject(bytes.toString(Charsets.UTF_8))
        val cached = Timed(
            parseStations(json.getJSONArray("stations"), country).let {
                it.copy(complete = it.complete && json.getBoolean("complete"))
            },
            json.getLong("created"),
            json.getLong("ttl").coerceIn(0, METADATA_TTL)
        )
        cached.takeIf(Timed<Catalog>::fresh)
    }

    /**
     * Field names match the API's, so parseStations can read the file back.
     */
    private fun writeMetadata(key: String, cached: Timed<Catalog>) {
        safely {
            val stations = JSONArray()
            cached.value.stations.forEach { station ->
                stations.put(
                    JSONObject()
                        .put("name", station.name)
                        .put("favicon", station.url)
                        .put("countrycode", station.countryCode)
                        .put("stationuuid", station.stationId)
                )
            }
            val bytes = JSONObject()
                .put("created", cached.created)
                .put("ttl", cached.ttl)
                .put("complete", cached.value.complete)
                .put("stations", stations)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Larger files are not written, since readFile would refuse to read them.
            if (bytes.size <= METADATA_BYTES) writeFile("$key.json", bytes)
        }
    }

    private fun readFile(name: String, maxBytes: Int, ttl: Long): ByteArray? = safely {
        // diskLock lives in the companion object, so all instances share it.
        synchronized(diskLock) {
            val file = File(directory, name)
            if (!file.isFile) return@synchronized null
            val age = System.currentTimeMillis() - file.lastModified()
            // A modification time in the future gives a negative age and counts as stale, like an
            // expired or oversized file.
            if (age !in 0 until ttl || file.length() > maxBytes) return@synchronized null
            file.inputStream().use { readBounded(it, maxBytes) }
        }
    }

    private fun writeFile(name: String, bytes: ByteArray) {
        safely {
            synchronized(diskLock) {
                // Bytes go to a temporary file first and are renamed into place, so readers under
                // the same lock never see a partial file; the delete in finally removes the
                // temporary file if the rename failed.
                if (bytes.size > IMAGE_BYTES || !directory.isDirectory && !directory.mkdirs()) return@synchronized
                val temporary = File.createTempFile("artwork-", ".tmp", directory)
                try {
                    temporary.outputStream().use { it.write(bytes) }
                    if (!temporary.renameTo(File(directory, name))) {
                        return@synchronized
                    }
                } finally {
                    temporary.delete()
                }
                // Evict the oldest files until the cache fits its size and count limits.
                val files = directory.listFiles()?.filter(File::isFile)?.sortedBy(File::lastModified).orEmpty()
                var remainingCount = files.size
                var remainingBytes = files.sumOf(File::length)
                for (file in files) {
                    if (remainingBytes <= DISK_BYTES && remainingCount <= 256) break
                    val length = file.length()
                    if (file.delete()) {
                        remainingCount -= 1
                        remainingBytes -= length
                    }
                }
            }
        }
    }

    private data class Timed<T>(val value: T, val created: Long, val ttl: Long) {
        /**
         * Fresh only when 0 ≤ age < ttl, so a ttl of 0 is never fresh and a creation time in the
         * future counts as stale.
         */
        fun fresh(): Boolean {
            val age = System.currentTimeMillis() - created
            return age in 0 until ttl
        }
    }

    private companion object {
        const val METADATA_BYTES = 512 * 1024
        const val IMAGE_BYTES = 2 * 1024 * 1024
        const val TARGET_SIZE = 256
        const val SEARCH_LIMIT = 50
        /**
         * All TTLs are in milliseconds: one day for catalogs, seven days for images, one hour for
         * hosts and two minutes for failures.
         */
        const val METADATA_TTL = 24L * 60 * 60 * 1_000
        const val IMAGE_TTL = 7L * 24 * 60 * 60 * 1_000
        const val HOST_TTL = 60L * 60 * 1_000
        const val NEGATIVE_TTL = 2L * 60 * 1_000
        const val DISK_BYTES = 16L * 1024 * 1024

        val diskLock = Any()
        val permits = Semaphore(2)
        /**
         * Daemon threads don't keep the process alive, and allowCoreThreadTimeOut lets both
         * threads stop after 30 s idle.
         */
        val workers = ThreadPoolExecutor(
            2,
            2,
            30,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(8)
        ) { runnable -> Thread(runnable, "CalsaTra-artwork").apply { isDaemon = true } }.apply { allowCoreThreadTimeOut(true) }

        // Accepts only https URLs without user info; plain http is rewritten to https when upgrade is set.
        fun secureUrl(raw: String, upgrade: Boolean): String? = safely {
            if (raw.length !in 1..2048) return@safely null
            val uri = URI(raw.trim())
            val scheme = uri.scheme?.lowercase()
            val host = uri.host
            if (host.isNullOrBlank() || uri.rawUserInfo != null) return@safely null
            // -1 means no port was given; port 0 is rejected.
            if (uri.port !in -1..65535 || uri.port == 0) return@safely null
            when {
                scheme == "https" -> uri.toASCIIString()
                scheme == "http" && upgrade -> {
                    val port = if (uri.port == 80) -1 else uri.port
                    val authority = uri.host + if (port != -1) ":$port" else ""
                    "https://" + authority + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
                }
                else -> null
            }
        }

        /**
         * Always 64 lowercase hex characters, so the result is safe as a file name.
         */
        fun digest(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        @Throws(InterruptedIOException::class)
        fun checkInterrupted() {
            // Turns the interrupt sent by future.cancel(true) into an IOException, which safely in
            // blocking then maps to null.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
        }

        fun readBounded(input: InputStream, limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                checkInterrupted()
                // At most one byte past what is still allowed is requested, so a body of exactly
                // limit bytes is returned while a single extra byte throws. With limit 10 and 10
                // bytes read, the next read asks for 1 byte.
                val read = input.read(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
                if (read < 0) break
                if (output.size() + read > limit) throw IOException("Response exceeds artwork limit")
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        /**
         * Being inline lets callers return from the enclosing function, as readMetadata does.
         * Cancellation is rethrown and Errors are not caught, since only Exception is handled.
         */
        inline fun <T> safely(block: () -> T): T? =
            try {
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                null
            }
    }
}
