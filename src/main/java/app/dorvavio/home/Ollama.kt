package app.dorvavio.home

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of Ollama's HTTP API at a base address such as [HomeConfig.ollama]. The calls block on
 * the network, so each runs on [Dispatchers.IO] whatever the caller's dispatcher.
 */
object Ollama {
    /** What a look at Ollama found. */
    sealed interface Check {
        /** Ollama answers, with the models it has, named as it names them (`name:tag`). */
        data class Up(val models: List<String>) : Check

        /** Nothing answers at the address: Ollama isn't running there, or the address is wrong. */
        data class Unreachable(val reason: String) : Check

        /** Something answers at the address, but not as Ollama does. */
        data class Down(val reason: String) : Check
    }

    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()

    suspend fun check(base: String): Check = withContext(Dispatchers.IO) {
        val res = try {
            http.send(get(base, "/api/tags").timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Refused, timed out, or no such address (an invalid one throws before sending).
            return@withContext Check.Unreachable(e.message ?: "Nothing answers at $base.")
        }
        if (res.statusCode() != 200) return@withContext Check.Down("It answered ${res.statusCode()}.")
        runCatching {
            val models = JSONObject(res.body()).getJSONArray("models")
            Check.Up(List(models.length()) { models.getJSONObject(it).getString("name") })
        }.getOrElse { Check.Down("Its answer isn't Ollama's: ${it.message}") }
    }

    /** Whether [models] holds [model]; a name without a tag means its `:latest`. */
    fun has(models: List<String>, model: String): Boolean = models.any { tagged(it) == tagged(model) }

    private fun tagged(name: String) = if (':' in name.substringAfterLast('/')) name else "$name:latest"

    /** The model's whole reply to [prompt]. Generating can take minutes, so no time limit. */
    suspend fun say(base: String, model: String, prompt: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("model", model).put("prompt", prompt).put("stream", false)
        val res = http.send(post(base, "/api/generate", body), HttpResponse.BodyHandlers.ofString())
        val json = JSONObject(res.body())
        if (res.statusCode() != 200) throw IOException(json.optString("error", "Ollama answered ${res.statusCode()}"))
        json.getString("response")
    }

    /**
     * Downloads [model], reporting each status line Ollama streams with the fraction done so far
     * (from its total and completed bytes; lines without them keep the last fraction).
     */
    suspend fun pull(base: String, model: String, progress: (String, Float) -> Unit) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("model", model).put("stream", true)
        val res = http.send(post(base, "/api/pull", body), HttpResponse.BodyHandlers.ofLines())
        var fraction = 0f
        res.body().use { lines ->
            for (line in lines.iterator()) {
                if (line.isBlank()) continue
                val json = JSONObject(line)
                json.optString("error").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
                val total = json.optLong("total")
                if (total > 0) fraction = json.optLong("completed").toFloat() / total
                progress(json.optString("status"), fraction)
            }
        }
        if (res.statusCode() != 200) throw IOException("Ollama answered ${res.statusCode()}")
    }

    private fun get(base: String, path: String) = HttpRequest.newBuilder(URI.create(base.trimEnd('/') + path))

    private fun post(base: String, path: String, body: JSONObject) = get(base, path)
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        .build()
}
