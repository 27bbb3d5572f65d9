/*
 * Common contract for speech engines: the callback receives amplitude, transcripts and errors;
 * cancelling defaults to stopping.
 */
package chat.diyu.inputmethod.voice

interface SpeechRecognizerEngine {
    interface Callback {
        fun onAmplitude(value: Float) {}
        fun onPartialTranscript(text: String)
        fun onFinalTranscript(text: String)
        fun onError(message: String)
    }

    fun startListening(callback: Callback)
    fun stopListening()
    fun cancelListening() = stopListening()
    fun destroy()
}
