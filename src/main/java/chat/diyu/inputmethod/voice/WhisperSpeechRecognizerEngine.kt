/*
 * Performs no recognition: startListening immediately reports a fixed error message, and the other
 * methods do nothing.
 */
package chat.diyu.inputmethod.voice

class WhisperSpeechRecognizerEngine : SpeechRecognizerEngine {
    override fun startListening(callback: SpeechRecognizerEngine.Callback) {
        callback.onError("Whisper 本地模型尚未下载，当前请先使用系统语音识别")
    }

    override fun stopListening() = Unit

    override fun cancelListening() = Unit

    override fun destroy() = Unit
}
