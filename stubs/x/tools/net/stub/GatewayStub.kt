// Stand-in for the demo's backend gateway, which can't be had here: a small HTTP server on
// 127.0.0.1 that checks logins against the accounts it was started with, stores uploaded files and
// serves them back. It answers in the NetApiResponse envelope as application/json.
package x.tools.net.stub

import com.google.gson.Gson
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GatewayStub(private val accounts: Map<String, String>) : AutoCloseable {

    class Received(val method: String, val path: String, val headers: Headers, val body: ByteArray)

    /** Every request, in the order it came. */
    val received = CopyOnWriteArrayList<Received>()

    /** Stored files by name, served at /files/<name>. */
    val files = ConcurrentHashMap<String, ByteArray>()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        received += Received(exchange.requestMethod, path, exchange.requestHeaders, body)
        val file = if (path.startsWith("/files/")) files[path.removePrefix("/files/")] else null
        when {
            exchange.requestMethod == "POST" && (path == "/serv/user/open/login" || path == "/serv/Ulogin") ->
                login(exchange, body)
            exchange.requestMethod == "POST" && path == "/upload" -> upload(exchange, body)
            exchange.requestMethod == "GET" && file != null -> {
                exchange.sendResponseHeaders(200, if (file.isEmpty()) -1 else file.size.toLong())
                exchange.responseBody.write(file)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun login(exchange: HttpExchange, body: ByteArray) {
        val param = gson.fromJson(String(body), Map::class.java)
        val uniqueId = param["uniqueId"] as? String
        if (uniqueId != null && accounts[uniqueId] == param["password"]) {
            answer(exchange, 200, "ok", mapOf("uniqueId" to uniqueId, "token" to UUID.randomUUID().toString()))
        } else {
            answer(exchange, 401, "wrong uniqueId or password", null)
        }
    }

    /** Stores each part of a multipart/form-data body that carries a file name. */
    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return answer(exchange, 400, "not multipart", null)
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        val stored = text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            files[name] = bytes
            mapOf("name" to name, "size" to bytes.size)
        }
        if (stored.isEmpty()) answer(exchange, 400, "no file part", null) else answer(exchange, 200, "ok", stored.first())
    }

    private fun answer(exchange: HttpExchange, code: Int, msg: String, data: Any?) {
        val json = gson.toJson(mapOf("code" to code.toString(), "msg" to msg, "data" to data)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, json.size.toLong())
        exchange.responseBody.write(json)
    }

    override fun close() = server.stop(0)
}
