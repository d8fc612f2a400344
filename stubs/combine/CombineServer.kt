/*
 * Stand-in for the game's combine server, which can't be had here: a small HTTP server on the
 * loopback address. GET /?elem1=A&elem2=B answers 200 with a JSON object holding "result", "emoji"
 * and "new", worked out from the recipe table below (the pair in either order). A pair that it
 * doesn't know gives "Nothing"; "new" is true the first time it hands out a result and false after
 * that; a request without elem1 or elem2 gets 400.
 * Alone: `mvn -q compile exec:java -Dexec.mainClass=combine.CombineServerKt -Dexec.args=PORT`
 * (0 for a free port); it prints its base address, the value for the app's combine.url setting.
 */
package combine

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

private val recipes = mapOf(
    setOf("Water", "Fire") to Pair("Steam", "💨"),
    setOf("Water", "Earth") to Pair("Plant", "🌱"),
    setOf("Water", "Wind") to Pair("Wave", "🌊"),
    setOf("Fire", "Earth") to Pair("Lava", "🌋"),
    setOf("Fire", "Wind") to Pair("Smoke", "🌫️"),
    setOf("Wind", "Earth") to Pair("Dust", "🌪️"),
    setOf("Fire") to Pair("Volcano", "🌋"),
    setOf("Water") to Pair("Lake", "🏞️"),
    setOf("Lava", "Water") to Pair("Stone", "🪨"),
    setOf("Plant", "Earth") to Pair("Tree", "🌳"),
    setOf("Steam", "Earth") to Pair("Cloud", "☁️"),
    setOf("Cloud", "Water") to Pair("Rain", "🌧️")
)

class CombineServer(port: Int) {
    private val handedOut = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").mapNotNull {
                val pair = it.split("=", limit = 2)
                if (pair.size == 2) pair[0] to URLDecoder.decode(pair[1], "UTF-8") else null
            }.toMap()
            val first = query["elem1"]
            val second = query["elem2"]
            val (status, text) = if (first == null || second == null) {
                Pair(400, "{\"error\":\"elem1 and elem2 are needed\"}")
            } else {
                val (result, emoji) = recipes[setOf(first, second)] ?: Pair("Nothing", "")
                val isNew = result != "Nothing" && synchronized(handedOut) { handedOut.add(result) }
                Pair(200, "{\"result\":\"$result\",\"emoji\":\"$emoji\",\"new\":$isNew}")
            }
            val body = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}

fun main(args: Array<String>) {
    println(CombineServer(args.firstOrNull()?.toInt() ?: 0).url)
}
