// Stand-in for the relay server, which can't be had here; it also plays the paired Windows computer.
// Speech becomes text through Debian's pocketsphinx_continuous; the text processing by mode is a
// plain stand-in for the relay's language model. Pairings live in memory.
package chat.diyu.inputmethod.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RelayStub(port: Int = 0, inviteCodes: Collection<String> = emptyList()) {
    private class Pairing(val windowsDeviceId: String, val secret: String, var androidDeviceId: String? = null)
    private class Refused(message: String) : Exception(message)

    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val invites = ConcurrentHashMap.newKeySet<String>().apply { addAll(inviteCodes) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/api/pairing/create") { createPairing(it.json().getString("windowsDeviceId")) }
        route("/api/pairing/redeem") {
            val body = it.json()
            val pairing = pairings[body.getString("token")]
            if (pairing == null || pairing.secret != body.getString("secret")) throw Refused("配对码无效")
            pairing.androidDeviceId = body.getString("androidDeviceId")
            JSONObject().put("androidDeviceId", pairing.androidDeviceId)
                .put("windowsDeviceId", pairing.windowsDeviceId).put("secret", pairing.secret)
        }
        route("/api/asr/transcribe") {
            val headers = it.requestHeaders
            checkPairing(headers.getFirst("X-Android-Device-Id"), headers.getFirst("X-Windows-Device-Id"), headers.getFirst("X-Pairing-Secret"))
            JSONObject().put("transcriptText", transcribe(it.requestBody.readBytes()))
        }
        route("/api/input/text") {
            val body = it.json()
            checkPairing(body.getString("androidDeviceId"), body.getString("windowsDeviceId"), it.requestHeaders.getFirst("X-Pairing-Secret"))
            val text = body.getString("transcriptText")
            val finalText = process(text, body.getString("mode"), body.optString("customPrompt").ifEmpty { null })
            println("Windows computer types: $finalText")
            JSONObject().put("transcriptText", text).put("finalText", finalText)
        }
        route("/api/invite/redeem") {
            if (!invites.remove(it.json().getString("inviteCode"))) throw Refused("邀请码无效或已使用")
            JSONObject().put("status", "邀请码已兑换")
        }
        server.start()
    }

    /** What the Windows side shows as a QR code. */
    fun createPairing(windowsDeviceId: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val pairing = Pairing(windowsDeviceId, UUID.randomUUID().toString())
        pairings[token] = pairing
        return JSONObject().put("kind", "pairing").put("token", token).put("relayUrl", url)
            .put("expiresAt", Instant.now().plusSeconds(600).toString()).put("secret", pairing.secret)
    }

    fun stop() = server.stop(0)

    private fun checkPairing(androidDeviceId: String?, windowsDeviceId: String?, secret: String?) {
        val known = pairings.values.any {
            it.androidDeviceId == androidDeviceId && it.windowsDeviceId == windowsDeviceId && it.secret == secret
        }
        if (!known) throw Refused("设备未配对或配对密钥错误")
    }

    private fun transcribe(wav: ByteArray): String {
        val file = File.createTempFile("relay-stub", ".wav")
        try {
            file.writeBytes(wav)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", file.path, "-logfn", "/dev/null").start()
            val words = process.inputStream.bufferedReader().readText()
            process.waitFor()
            return words.trim().replace(Regex("\\s+"), " ")
        } finally {
            file.delete()
        }
    }

    private fun process(text: String, mode: String, customPrompt: String?): String {
        val cleaned = text.replace(Regex("(?i)\\b(um|uh)\\b|[嗯啊呃]"), " ").trim().replace(Regex("\\s+"), " ")
        return when {
            mode == "written_rewrite" -> cleaned.replaceFirstChar { it.uppercase() }.let {
                if (it.isEmpty() || it.last() in ".!?。！？") it else "$it."
            }
            mode == "custom" && customPrompt != null -> "$customPrompt: $cleaned"
            else -> cleaned
        }
    }

    private fun route(path: String, handle: (HttpExchange) -> JSONObject) = server.createContext(path) { exchange ->
        val (status, reply) = try {
            200 to handle(exchange)
        } catch (refused: Refused) {
            403 to JSONObject().put("error", refused.message)
        } catch (exception: Exception) {
            400 to JSONObject().put("error", exception.message ?: exception.toString())
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.json() = JSONObject(requestBody.readBytes().toString(Charsets.UTF_8))
}

/** Runs the stand-in alone: PORT WINDOWS_DEVICE_ID [INVITE_CODE ...]; prints a pairing payload. */
fun main(args: Array<String>) {
    val relay = RelayStub(args[0].toInt(), args.drop(2))
    println("Relay stand-in at ${relay.url}; pairing QR payload:")
    println(relay.createPairing(args[1]))
}
