/*
 * start returns at once when this object already serves; otherwise it loads a PKCS12 key, stops
 * quietly if the port is taken, and else registers two handlers. search filters the lazily read
 * station list and links each favicon back to this server, where favicon draws a 64 x 64 square in
 * the station's hex colour field, or answers 404. Unlike the public directory, results carry only
 * name, countrycode, stationuuid and favicon, and the icons are not the stations' own.
 */
package de.calsatra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the online station directory (a server): HTTPS on 127.0.0.1:443 with a self-signed
 * certificate, answering GET /json/stations/search (name as a case-insensitive part of the
 * station's name, countrycode, limit) from stubs/directory/stations.json, and serving each
 * station's favicon as a plain solid-colour PNG. The JVM's hosts file and trust store
 * (pom.xml) point the directory's names here.
 */
object StationDirectory {
    const val HOST = "de1.api.radio-browser.info"
    private var server: HttpsServer? = null
    private val stations by lazy { JSONArray(File("stubs/directory/stations.json").readText()) }

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/directory/server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        val https = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) {
            return // Already served by this JVM's other class loader.
        }
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers, null, null) })
        https.createContext("/json/stations/search") { exchange -> exchange.use { search(it) } }
        https.createContext("/favicon/") { exchange -> exchange.use { favicon(it) } }
        https.start()
        server = https
    }

    private fun search(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val name = query["name"].orEmpty().lowercase(Locale.ROOT)
        val country = query["countrycode"]
        val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        val found = JSONArray()
        (0 until stations.length()).map { stations.getJSONObject(it) }
            .filter { name in it.getString("name").lowercase(Locale.ROOT) && (country == null || it.getString("countrycode") == country) }
            .take(limit)
            .forEach {
                found.put(JSONObject().put("name", it.getString("name")).put("countrycode", it.getString("countrycode"))
                    .put("stationuuid", it.getString("stationuuid"))
                    .put("favicon", "https://$HOST/favicon/${it.getString("stationuuid")}.png"))
            }
        send(exchange, "application/json", found.toString().toByteArray())
    }

    private fun favicon(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/favicon/").removeSuffix(".png")
        val station = (0 until stations.length()).map { stations.getJSONObject(it) }.firstOrNull { it.getString("stationuuid") == id }
        if (station == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        send(exchange, "image/png", png(station.getString("color").toInt(16)))
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** A 64 x 64 PNG of one colour. */
    private fun png(rgb: Int): ByteArray {
        val size = 64
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            repeat(size) {
                out.write(0)
                repeat(size) { out.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())) }
            }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            png.write(int(data.size)); png.write(body)
            png.write(int(CRC32().apply { update(body) }.value.toInt()))
        }
        chunk("IHDR", int(size) + int(size) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }

    private fun int(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
}
