/*
 * Records microphone audio with VoiceRecorder and, when listening stops, sends the resulting WAV
 * to the relay for transcription. It reports either a final transcript or an error, and never a
 * partial transcript. While recording, amplitude updates pass straight from the recorder to the
 * callback.
 */
package chat.diyu.inputmethod.voice

import chat.diyu.inputmethod.api.RelayApiClient
import kotlin.concurrent.thread

class CloudSpeechRecognizerEngine(
    private val relayUrl: String,
    private val androidDeviceId: String,
    private val windowsDeviceId: String,
    private val pairingSecret: String
) : SpeechRecognizerEngine {
    /**
     * Non-null only between startListening and the next stopListening or cancelListening.
     */
    private var recorder: VoiceRecorder? = null
    private var callback: SpeechRecognizerEngine.Callback? = null

    override fun startListening(callback: SpeechRecognizerEngine.Callback) {
        this.callback = callback
        // An earlier recording still running would otherwise keep the microphone and its thread.
        recorder?.cancel()
        recorder = VoiceRecorder { level ->
            callback.onAmplitude(level)
        }.also { it.start() }
    }

    override fun stopListening() {
        val wav = recorder?.stop()
        recorder = null
        // 44 bytes is the WAV header alone, so anything not larger holds no audio
        if (wav == null || wav.size <= 44) {
            callback?.onError("没有录到有效语音，请再试一次")
            return
        }
        // The worker reports to the callback that was current at stop time, even if destroy or a
        // new startListening changes the field later.
        val activeCallback = callback
        // The callbacks below run on this background thread, not on the caller's thread.
        thread(name = "diyu-cloud-asr") {
            try {
                val result = RelayApiClient(relayUrl).transcribeAudio(
                    androidDeviceId,
                    windowsDeviceId,
                    pairingSecret,
                    wav
                )
                activeCallback?.onFinalTranscript(result.transcriptText)
            } catch (exception: Exception) {
                // Falls back to the exception's class name when it has no message.
                activeCallback?.onError("云端语音识别失败: ${exception.message ?: exception.javaClass.simpleName}")
            }
        }
    }

    override fun cancelListening() {
        recorder?.cancel()
        recorder = null
    }

    override fun destroy() {
        cancelListening()
        // After this, a stopListening with no recording reports nothing, because callback is null.
        callback = null
    }
}
