/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a background thread. The bytes are
 * appended little-endian to a shared buffer, and each chunk's peak level is reported. stop ends
 * capture and returns the audio wrapped in a 44-byte WAV header, while cancel discards it. The
 * volatile flag tells the loop when to exit. The buffer is locked on itself because the recording
 * thread and the caller both touch it.
 */
package chat.diyu.inputmethod.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max

class VoiceRecorder(
    private val onAmplitude: (Float) -> Unit
) {
    private val sampleRate = 16_000
    private val pcmBytes = ByteArrayOutputStream()
    private var recorder: AudioRecord? = null
    /**
     * Volatile so that the recording loop sees stop or cancel clearing it.
     */
    @Volatile
    private var recording = false
    private var recordingThread: Thread? = null

    fun start() {
        // Calling start while already recording is ignored.
        if (recording) return
        // Clears audio left over from a previous recording.
        pcmBytes.reset()
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is at least 16000 bytes, which is 8000 samples or half a second of audio.
        val bufferSize = minBuffer.coerceAtLeast(sampleRate)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        recorder = audioRecord
        recording = true
        audioRecord.startRecording()
        recordingThread = thread(name = "diyu-voice-recorder") {
            // Half the byte size, because each sample is two bytes.
            val buffer = ShortArray(bufferSize / 2)
            while (recording) {
                val read = audioRecord.read(buffer, 0, buffer.size)
                // A non-positive read, such as an error code, is skipped, and the loop keeps going
                // while recording is true.
                if (read > 0) {
                    var amplitude = 0
                    val chunk = ByteArray(read * 2)
                    val output = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN)
                    for (index in 0 until read) {
                        val sample = buffer[index]
                        // Peak absolute sample. For -32768 this gives 32768, so the ratio below
                        // exceeds 1 and is clamped to 1.
                        amplitude = max(amplitude, abs(sample.toInt()))
                        output.putShort(sample)
                    }
                    synchronized(pcmBytes) {
                        pcmBytes.write(chunk)
                    }
                    // Called on the recording thread, not the caller's.
                    onAmplitude((amplitude / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f))
                }
            }
        }
    }

    fun stop(): ByteArray? {
        recording = false
        // runCatching swallows any failure from stop or release.
        recorder?.runCatching {
            stop()
            release()
        }
        recorder = null
        // Waits up to 500 ms for the loop to finish its last write before the buffer is read.
        recordingThread?.runCatching { join(500L) }
        recordingThread = null
        onAmplitude(0f)
        val pcm = synchronized(pcmBytes) {
            pcmBytes.toByteArray()
        }
        // With no audio captured, this is still the 44-byte header alone.
        return wavFromPcm(pcm)
    }

    fun cancel() {
        recording = false
        recorder?.runCatching {
            stop()
            release()
        }
        recorder = null
        recordingThread?.runCatching { join(500L) }
        recordingThread = null
        synchronized(pcmBytes) {
            pcmBytes.reset()
        }
        onAmplitude(0f)
    }

    private fun wavFromPcm(pcm: ByteArray): ByteArray {
        // Writes the header fields: RIFF size is 36 plus the data size, the fmt chunk length is
        // 16, and format 1 is PCM. Byte rate is 16000 × 1 × 16 / 8 = 32000 and block align is 2.
        // So one second of audio, 32000 bytes, yields RIFF size 32036 and 32044 bytes in total.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * bitsPerSample / 8
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort((channels * bitsPerSample / 8).toShort())
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcm.size)
        return header.array() + pcm
    }
}
