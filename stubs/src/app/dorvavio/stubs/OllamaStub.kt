// Stand-in for Ollama's HTTP API (/api/tags, /api/generate, /api/pull), for machines without
// Ollama. Its models are files in a folder, one per model; a pull adds one, reporting progress in
// steps; a generate answers from the prompt alone (no model runs): for a question with excerpts,
// the first excerpt's sentence that shares most words with the question.
// Run: java -cp … app.dorvavio.stubs.OllamaStubKt <port> <models folder>
package app.dorvavio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val server = startOllamaStub(args[0].toInt(), File(args[1]))
    println("Ollama stand-in on http://127.0.0.1:${server.address.port}, models in ${args[1]}")
}

/** Starts the stand-in on 127.0.0.1:[port] (0: a free port, read back from the server's address). */
fun startOllamaStub(port: Int, dir: File): HttpServer {
    dir.mkdirs()
    fun file(model: String) = File(dir, URLEncoder.encode(model, Charsets.UTF_8))
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    server.createContext("/api/tags") { ex ->
        val models = JSONArray()
        dir.listFiles()?.sortedBy { it.name }?.forEach {
            val name = URLDecoder.decode(it.name, Charsets.UTF_8)
            models.put(JSONObject().put("name", name).put("model", name).put("size", it.readText().trim().toLongOrNull()))
        }
        ex.reply(200, JSONObject().put("models", models))
    }
    server.createContext("/api/pull") { ex ->
        val body = ex.json()
        val model = tagged(body.optString("model", body.optString("name")))
        if (model.startsWith(":")) return@createContext ex.reply(400, JSONObject().put("error", "no model named"))
        // A pretend size from the name, downloaded in five steps.
        val total = 1_000_000L * (8 + model.length)
        val digest = "sha256:" + MessageDigest.getInstance("SHA-256").digest(model.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(12)
        ex.responseHeaders.add("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun line(j: JSONObject) = out.apply { write((j.toString() + "\n").toByteArray()); flush() }
            line(JSONObject().put("status", "pulling manifest"))
            for (step in 1..5) {
                Thread.sleep(100)
                line(JSONObject().put("status", "pulling $digest").put("digest", digest).put("total", total).put("completed", total * step / 5))
            }
            file(model).writeText("$total\n")
            line(JSONObject().put("status", "verifying sha256 digest"))
            line(JSONObject().put("status", "writing manifest"))
            line(JSONObject().put("status", "success"))
        }
    }
    server.createContext("/api/generate") { ex ->
        val body = ex.json()
        val model = tagged(body.optString("model"))
        if (!file(model).isFile) {
            return@createContext ex.reply(404, JSONObject().put("error", "model \"$model\" not found, try pulling it first"))
        }
        val reply = answer(body.optString("prompt"))
        ex.reply(200, JSONObject().put("model", model).put("response", reply).put("done", true))
    }
    server.start()
    return server
}

/** A name without a tag means its `:latest`, as Ollama reads it. */
private fun tagged(name: String) = if (':' in name.substringAfterLast('/')) name else "$name:latest"

private fun words(text: String) = Regex("[a-z0-9]{4,}").findAll(text.lowercase()).map { it.value }.toSet()

/**
 * With excerpts (`[1] cite`, its text, …, `Question: …`), the first excerpt's sentence sharing
 * most words with the question; without, a plain account of what was asked.
 */
private fun answer(prompt: String): String {
    val lines = prompt.lines()
    val question = lines.lastOrNull { it.startsWith("Question: ") }?.removePrefix("Question: ")?.trim()
    val first = lines.indexOfFirst { it.startsWith("[1] ") }
    if (question == null || first < 0) {
        return "You asked: \"${prompt.trim()}\". This stand-in runs no model; the words it heard: " +
            words(prompt).joinToString(", ").ifEmpty { "none" } + "."
    }
    val cite = lines[first].removePrefix("[1] ")
    val excerpt = lines.drop(first + 1)
        .takeWhile { !Regex("""^\[\d+] """).containsMatchIn(it) && !it.startsWith("Question: ") }
        .joinToString(" ").trim()
    val asked = words(question)
    val best = excerpt.split(Regex("""(?<=[.!?])\s+""")).filter { it.isNotBlank() }
        .maxByOrNull { s -> words(s).count { it in asked } } ?: return "The excerpts don't say; look at $cite."
    return "${best.trim()} (See $cite.)"
}

private fun HttpExchange.json() = JSONObject(requestBody.readBytes().decodeToString().ifBlank { "{}" })

private fun HttpExchange.reply(code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
