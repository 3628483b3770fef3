// Stand-in for the licence seller's server, for machines that can't reach it. It answers
// `POST /activate` and `POST /check` ({"key", "machine"}) as the seller would refuse, and it
// ALWAYS refuses: no key exists that passes it. The reason is worked out from the request; each
// refusal carries the seller's rule, whose buy address is this stand-in's `GET /buy`, a page that sells nothing.
// Run: java -cp … app.dorvavio.stubs.LicenceStubKt <port>   (0: a free port)
package app.dorvavio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

fun main(args: Array<String>) {
    val server = startLicenceStub(args.firstOrNull()?.toInt() ?: 0)
    println("Licence stand-in on http://127.0.0.1:${server.address.port} (it refuses every key)")
}

/** Starts the stand-in on 127.0.0.1:[port] (0: a free port, read back from the server's address). */
fun startLicenceStub(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    for (path in listOf("/activate", "/check")) {
        server.createContext(path) { ex -> ex.refuse(if (ex.requestMethod == "POST") why(ex) else "Only POST is answered here.") }
    }
    server.createContext("/buy") { ex ->
        val page = "<html><body><h1>Dorvavio Home</h1><p>This is the licence stand-in: it sells nothing, and no key passes it.</p></body></html>"
        ex.send("text/html; charset=utf-8", page)
    }
    server.start()
    return server
}

/** Why the key in the request isn't accepted: there is always a reason. */
private fun why(ex: HttpExchange): String {
    val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrNull()
        ?: return "The request wasn't JSON."
    val key = body.optString("key").trim()
    return when {
        key.isEmpty() -> "No licence key was given."
        body.optString("machine").isBlank() -> "The request didn't say which computer it's for."
        else -> "This key (${key.take(4)}…) isn't one this seller issued."
    }
}

private fun HttpExchange.refuse(reason: String) {
    val rule = JSONObject().put("maxComputers", 3).put("buyUrl", "http://127.0.0.1:${localAddress.port}/buy")
    send("application/json", JSONObject().put("ok", false).put("reason", reason).put("rule", rule).toString())
}

private fun HttpExchange.send(type: String, text: String) {
    val bytes = text.toByteArray()
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(200, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
