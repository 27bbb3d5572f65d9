/*
 * Robolectric tests drive MainActivity through the text shown on its views, against a RelayStub
 * started on a free local port for each test, whose URL setUp saves in settings. Microphone input
 * comes from a ShadowAudioRecord source installed by speak. Pairing runs through the real QR
 * screen, fed a frame with a rendered code. Relay calls finish on worker threads, so waitUntil
 * alternates idling the main looper with short sleeps until the expected text appears.
 */
package chat.diyu.inputmethod

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.RadioButton
import chat.diyu.inputmethod.data.AppSettings
import chat.diyu.inputmethod.stubs.RelayStub
import chat.diyu.inputmethod.voice.CloudSpeechRecognizerEngine
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new AppSettings on each access, so every read sees the values stored at that moment.
     */
    private val settings get() = AppSettings(app)
    private lateinit var relay: RelayStub

    @Before
    fun setUp() {
        relay = RelayStub(inviteCodes = listOf("INVITE-1"))
        settings.relayUrl = relay.url
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        relay.stop()
        // Clears the fake audio source so it does not carry into the next test.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun cloudDictationShowsRecognisedAndRewrittenText() {
        val activity = startPaired()
        // Selects the written rewrite mode, in which the stub capitalises and adds a full stop:
        // "hello world" becomes "Hello world.".
        view(activity, "书面改写").performClick()
        val wav = javaClass.getResourceAsStream("/hello.wav")!!.readBytes()
        // Skips the 44-byte canonical WAV header and reads the rest as little-endian 16-bit
        // samples.
        val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val samples = ShortArray(pcm.remaining()).also { pcm.get(it) }
        val played = speak(samples)
        view(activity, "开始说话").performClick()
        // Stops only after every sample has been read, so the whole utterance is recorded.
        waitUntil { played.get() == samples.size }
        view(activity, "停止说话").performClick()
        waitUntil { activity.resultText.text == "Hello world." }
        // liveText keeps the recogniser's raw transcript; resultText holds the relay's processed
        // text.
        assertEquals("hello world", activity.liveText.text.toString())
    }

    @Test
    fun cloudDictationErrorsAreShown() {
        settings.windowsDeviceId = "win-pc"
        // Pairing ids are written without scanning and with a wrong secret, so the stub refuses
        // the upload with its pairing error.
        settings.pairingSecret = "wrong"
        val activity = start()
        val played = speak(ShortArray(16_000) { 1000 })
        view(activity, "开始说话").performClick()
        waitUntil { played.get() > 0 }
        view(activity, "停止说话").performClick()
        waitUntil { activity.resultText.text == "云端语音识别失败: 设备未配对或配对密钥错误" }

        // An empty source gives a recording with no samples. The message is checked right after
        // the click, with no waiting.
        speak(ShortArray(0))
        view(activity, "开始说话").performClick()
        view(activity, "停止说话").performClick()
        assertEquals("没有录到有效语音，请再试一次", activity.resultText.text.toString())
    }

    @Test
    fun restartedCloudEngineFreesTheMicrophone() {
        val activity = start()
        // Built directly rather than through the screen; starting twice and then cancelling must
        // leave no thread named "diyu-voice-recorder".
        val engine = CloudSpeechRecognizerEngine(relay.url, "a", "w", "s")
        speak(ShortArray(0))
        engine.startListening(activity)
        engine.startListening(activity)
        engine.cancelListening()
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "diyu-voice-recorder" })
    }

    @Test
    fun nativeDictationSendsFinalTextAndShowsErrors() {
        val service = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
        // Registers a recognition service with the package manager so a system recogniser is
        // reported as available.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val activity = startPaired()
        view(activity, "系统语音识别").performClick()
        view(activity, "开始说话").performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(results("um hello"))
        assertEquals("um hello", activity.liveText.text.toString())
        // The stub drops "um" and collapses the double space, giving "hello there".
        recognizer.triggerOnResults(results("um hello  there"))
        waitUntil { activity.resultText.text == "hello there" }
        assertEquals("开始说话", activity.micButton.text.toString())

        // An error after the session has ended must still reach the result line.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("没有识别到有效语音", activity.resultText.text.toString())
    }

    @Test
    fun whisperReportsMissingModel() {
        val activity = start()
        view(activity, "Whisper 本地模型").performClick()
        view(activity, "开始说话").performClick()
        // Whisper fails inside startListening, and the button must be back to its start label.
        assertEquals("Whisper 本地模型尚未下载，当前请先使用系统语音识别", activity.resultText.text.toString())
        assertEquals("开始说话", activity.micButton.text.toString())
    }

    @Test
    fun chosenEngineAndModeSurviveNewScreen() {
        val first = start()
        view(first, "系统语音识别").performClick()
        view(first, "自定义").performClick()
        // A second activity reads both choices back from settings.
        val second = start()
        assertTrue((view(second, "系统语音识别") as RadioButton).isChecked)
        assertTrue((view(second, "自定义") as RadioButton).isChecked)
    }

    @Test
    fun scannedPayloadPairsAndPlainTextDoesNot() {
        // An address other than the stub's, so the later check shows that pairing replaced it with
        // the payload's relayUrl.
        settings.relayUrl = "http://127.0.0.1:9"
        val activity = start()
        scanQr(activity, "just some text")
        assertEquals("二维码不是配对信息", activity.resultText.text.toString())
        assertEquals("", settings.windowsDeviceId)

        scanQr(activity, relay.createPairing("win-pc").toString())
        waitUntil { activity.pairingText.text == "已配对电脑：win-pc" }
        assertEquals(relay.url, settings.relayUrl)
        assertTrue(settings.pairingSecret.isNotEmpty())
    }

    @Test
    fun inviteCodeIsRedeemedOnce() {
        val activity = start()
        view(activity, "兑换邀请码").performClick()
        assertEquals("请输入邀请码", activity.resultText.text.toString())

        // Padded on both sides to check that the code is trimmed before it is sent.
        activity.inviteField.setText(" INVITE-1 ")
        view(activity, "兑换邀请码").performClick()
        waitUntil { settings.inviteRedeemed }
        assertEquals("邀请状态：邀请码已兑换", activity.inviteText.text.toString())

        // The stub accepts each code once, so the second try is refused while inviteRedeemed stays
        // true.
        view(activity, "兑换邀请码").performClick()
        waitUntil { activity.resultText.text == "邀请码无效或已使用" }
        assertTrue(settings.inviteRedeemed)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startPaired() = start().also {
        scanQr(it, relay.createPairing("win-pc").toString())
        waitUntil { settings.pairingSecret.isNotEmpty() }
    }

    /** Opens the QR screen from [activity], shows its camera a frame holding [text] and hands back the result. */
    private fun scanQr(activity: MainActivity, text: String) {
        view(activity, "扫码配对").performClick()
        // Robolectric records the started intent instead of launching the scanner, which is then
        // built by hand from it.
        val request = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrCaptureActivity::class.java, request.intent).setup().get()
        val holder = shadowOf(scanner.preview).fakeSurfaceHolder
        // The callbacks are invoked by hand so the scanner opens its camera on the fake surface.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = scanner.camera!!
        val size = camera.parameters.previewSize
        // A square code whose side is the smaller frame dimension, drawn in the top-left corner.
        val side = minOf(size.width, size.height)
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 size is width × height × 3 / 2. Every byte starts at 0x80, and the loop overwrites
        // only the first width × height luminance bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 0x80.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val dark = x < side && y < side && code[x, y]
            frame[y * size.width + x] = (if (dark) 0x10 else 0xEB).toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        // Finishing proves the frame was decoded.
        assertTrue(scanner.isFinishing)
        // Hands the scanner's result to MainActivity.onActivityResult, as the system would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /** Feeds [samples] to the microphone; the count handed out so far is returned. */
    private fun speak(samples: ShortArray): AtomicInteger {
        val position = AtomicInteger()
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val start = position.get()
                // Each read is clipped to what remains. For example, 16 000 samples read 1024 at a
                // time give 15 full reads, then 640, then 0 from then on.
                val count = minOf(sizeInShorts, samples.size - start)
                samples.copyInto(audioData, offsetInShorts, start, start + count)
                position.addAndGet(count)
                // Once the samples run out, the sleep keeps the reading thread from spinning on
                // empty reads.
                if (count == 0) Thread.sleep(5)
                return count
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        return position
    }

    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun view(activity: Activity, label: String) =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single()

    private fun waitUntil(condition: () -> Boolean) {
        // Up to 500 rounds with 20 ms sleeps, about 10 s plus idling time, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in time")
    }
}
