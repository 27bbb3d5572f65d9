/*
 * Wraps Android's SpeechRecognizer. Each startListening first checks that recognition is
 * available. It then destroys any previous recognizer and creates a fresh one. That recognizer's
 * listener forwards RMS level, partial results, final results and errors to the given callback.
 * Recognition starts with the free-form model, the default locale and partial results enabled. The
 * stop and cancel methods delegate to the live recognizer, and destroy releases it and forgets it.
 */
package chat.diyu.inputmethod.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

class NativeSpeechRecognizerEngine(
    private val context: Context
) : SpeechRecognizerEngine {
    private var recognizer: SpeechRecognizer? = null

    override fun startListening(callback: SpeechRecognizerEngine.Callback) {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            callback.onError("当前设备不支持系统语音识别")
            return
        }
        // Destroying the old recognizer ensures that only one listener feeds callbacks at a time.
        recognizer?.destroy()
        val nextRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        nextRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) {
                // Maps the level to 0..1 by dividing by 12. For example, 6 dB gives 0.5, 15 dB is
                // clamped to 1, and negative values become 0.
                callback.onAmplitude((rmsdB / 12f).coerceIn(0f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onError(error: Int) {
                callback.onError(readErrorMessage(error))
            }

            override fun onResults(results: Bundle?) {
                // A null bundle or a blank best result produces no callback.
                val text = readBestResult(results ?: return)
                if (text != null) {
                    callback.onFinalTranscript(text)
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val text = readBestResult(partialResults ?: return)
                if (text != null) {
                    callback.onPartialTranscript(text)
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        recognizer = nextRecognizer

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // The language is read from the default locale each time listening starts.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            // Without this flag, onPartialResults would not be delivered.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        nextRecognizer.startListening(intent)
    }

    override fun stopListening() {
        // Ends audio capture but still lets the recognizer deliver results; cancel below discards
        // them instead.
        recognizer?.stopListening()
    }

    override fun cancelListening() {
        recognizer?.cancel()
    }

    override fun destroy() {
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Takes the first candidate in RESULTS_RECOGNITION and trims it. For example, "  hi " becomes
     * "hi". A missing list, an empty list or a whitespace-only entry all give null.
     */
    private fun readBestResult(bundle: Bundle): String? {
        val text = bundle
            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        return text.ifBlank { null }
    }

    /**
     * Known error codes get fixed messages; any other code is reported with its numeric value.
     */
    private fun readErrorMessage(error: Int): String {
        return when (error) {
            SpeechRecognizer.ERROR_NETWORK -> "系统语音识别网络异常"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "系统语音识别超时"
            SpeechRecognizer.ERROR_AUDIO -> "录音失败，请检查麦克风"
            SpeechRecognizer.ERROR_SERVER -> "系统语音识别服务异常"
            SpeechRecognizer.ERROR_CLIENT -> "语音识别客户端异常"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到说话"
            SpeechRecognizer.ERROR_NO_MATCH -> "没有识别到有效语音"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别正忙，请稍后重试"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "缺少录音权限"
            else -> "语音识别失败: $error"
        }
    }
}
