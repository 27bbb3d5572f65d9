/*
 * Each endpoint method builds a body and headers, hands them to the shared post, and copies named
 * fields of the JSON reply into a model object. A reply missing a field makes getString throw
 * JSONException. Audio goes up as raw WAV bytes with the pairing identity in headers. Text,
 * pairing and invite calls send a UTF-8 JSON body, and only the text call adds the secret header.
 */
package chat.diyu.inputmethod.api

import chat.diyu.inputmethod.model.AsrTranscriptionResponse
import chat.diyu.inputmethod.model.InputTextRequest
import chat.diyu.inputmethod.model.InputTextResponse
import chat.diyu.inputmethod.model.PairingBinding
import chat.diyu.inputmethod.model.PairingQrPayload
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking calls to the relay: each one is a JSON POST, so callers run them off the main thread.
 * A reply other than 2xx throws an IOException carrying the relay's "error" text.
 */
class RelayApiClient(relayUrl: String) {
    private val baseUrl = relayUrl.trim().trimEnd('/')

    fun transcribeAudio(
        androidDeviceId: String,
        windowsDeviceId: String,
        pairingSecret: String,
        wav: ByteArray
    ): AsrTranscriptionResponse {
        // The body is the audio itself, so device ids and the secret travel as headers instead of
        // JSON fields.
        val reply = post(
            "/api/asr/transcribe",
            wav,
            "audio/wav",
            mapOf(
                "X-Android-Device-Id" to androidDeviceId,
                "X-Windows-Device-Id" to windowsDeviceId,
                "X-Pairing-Secret" to pairingSecret
            )
        )
        return AsrTranscriptionResponse(reply.getString("transcriptText"))
    }

    fun sendInputText(request: InputTextRequest, pairingSecret: String): InputTextResponse {
        val body = JSONObject()
            .put("androidDeviceId", request.androidDeviceId)
            .put("windowsDeviceId", request.windowsDeviceId)
            .put("mode", request.mode.wireValue)
            .put("transcriptText", request.transcriptText)
            // putOpt leaves out a null value.
            .putOpt("customPrompt", request.customPrompt)
            .putOpt("processingTarget", request.processingTarget?.wireValue)
        val reply = postJson("/api/input/text", body, mapOf("X-Pairing-Secret" to pairingSecret))
        return InputTextResponse(reply.getString("transcriptText"), reply.getString("finalText"))
    }

    fun redeemPairing(payload: PairingQrPayload, androidDeviceId: String): PairingBinding {
        val body = JSONObject()
            .put("token", payload.token)
            .put("secret", payload.secret)
            .put("androidDeviceId", androidDeviceId)
        // No secret header here: the secret from the QR payload goes in the body, and the reply
        // supplies the secret used afterwards.
        val reply = postJson("/api/pairing/redeem", body)
        return PairingBinding(
            reply.getString("androidDeviceId"),
            reply.getString("windowsDeviceId"),
            reply.getString("secret")
        )
    }

    fun redeemInvite(androidDeviceId: String, inviteCode: String): String {
        val body = JSONObject().put("androidDeviceId", androidDeviceId).put("inviteCode", inviteCode)
        // The returned status text is what MainActivity stores and shows as the invite state.
        return postJson("/api/invite/redeem", body).getString("status")
    }

    private fun postJson(path: String, body: JSONObject, headers: Map<String, String> = emptyMap()) =
        post(path, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

    private fun post(path: String, body: ByteArray, contentType: String, headers: Map<String, String>): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connect and read timeouts of 15 s and 60 s. Exceeding either throws
            // SocketTimeoutException, an IOException.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Content-Type", contentType)
            // Applied after Content-Type, so a header map entry with that name would replace it.
            headers.forEach(connection::setRequestProperty)
            connection.outputStream.use { it.write(body) }
            // responseCode sends the written request and waits for the status line.
            val ok = connection.responseCode in 200..299
            // errorStream may be null, so the text falls back to empty. An empty body on success
            // then makes JSONObject throw JSONException.
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            if (!ok) {
                // A non-JSON error body or one without "error" falls back to the status. For
                // example, a 500 with an HTML page throws "HTTP 500".
                val error = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw IOException(error ?: "HTTP ${connection.responseCode}")
            }
            return JSONObject(text)
        } finally {
            // Runs on success and on every exception thrown above.
            connection.disconnect()
        }
    }
}
