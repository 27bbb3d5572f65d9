/*
 * Builds the whole dictation screen in code: relay address, QR pairing, engine and mode choosers,
 * a mic toggle with waveform, and invite redemption. The activity doubles as the speech engine's
 * callback; those callbacks hop to the UI thread, and a final transcript is posted to the relay,
 * whose processed text lands on the result line. Every blocking relay call goes through
 * inBackground, which posts either the value or the error message back to the UI thread. Lasting
 * state lives in AppSettings. The listening flag, the button label and the waveform are kept in
 * step only by showListening.
 */
package chat.diyu.inputmethod

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import chat.diyu.inputmethod.api.RelayApiClient
import chat.diyu.inputmethod.data.AppSettings
import chat.diyu.inputmethod.model.AsrEngine
import chat.diyu.inputmethod.model.InputMode
import chat.diyu.inputmethod.model.InputTextRequest
import chat.diyu.inputmethod.model.PairingQrPayload
import chat.diyu.inputmethod.voice.CloudSpeechRecognizerEngine
import chat.diyu.inputmethod.voice.NativeSpeechRecognizerEngine
import chat.diyu.inputmethod.voice.SpeechRecognizerEngine
import chat.diyu.inputmethod.voice.WaveformView
import chat.diyu.inputmethod.voice.WhisperSpeechRecognizerEngine
import org.json.JSONException
import org.json.JSONObject
import kotlin.concurrent.thread

class MainActivity : Activity(), SpeechRecognizerEngine.Callback {
    private lateinit var settings: AppSettings
    private lateinit var layout: LinearLayout
    private lateinit var relayUrlField: EditText
    lateinit var pairingText: TextView
    lateinit var micButton: Button
    private lateinit var waveform: WaveformView
    lateinit var liveText: TextView
    lateinit var resultText: TextView
    lateinit var inviteField: EditText
    lateinit var inviteText: TextView
    /**
     * Holds the last engine built. It is replaced on each start and destroyed before it is
     * replaced and again in onDestroy, so at most one engine holds the microphone.
     */
    private var engine: SpeechRecognizerEngine? = null
    private var listening = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)
        layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        layout.addView(ImageView(this).apply { setImageResource(R.drawable.logo_icon) })
        // Text typed here reaches settings only through saveRelayUrl (on starting dictation or
        // redeeming an invite) or after a successful pairing.
        relayUrlField = add(EditText(this).apply { hint = "中继地址"; setText(settings.relayUrl) })
        pairingText = add(TextView(this))
        add(Button(this).apply {
            text = "扫码配对"
            setOnClickListener {
                // Qualified: View has a hidden startActivityForResult that would take the result instead.
                this@MainActivity.startActivityForResult(Intent(context, QrCaptureActivity::class.java), SCAN_REQUEST)
            }
        })
        // Each pick is written to settings at once, so a new screen reads it back and the next
        // dictation uses it.
        addChooser(AsrEngine.entries.map { it.label }, settings.asrEngine.ordinal) {
            settings.asrEngine = AsrEngine.entries[it]
        }
        addChooser(InputMode.entries.map { it.label }, settings.inputMode.ordinal) {
            settings.inputMode = InputMode.entries[it]
        }
        micButton = add(Button(this).apply { setOnClickListener { toggleDictation() } })
        waveform = WaveformView(this)
        layout.addView(waveform, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160))
        liveText = add(TextView(this))
        resultText = add(TextView(this))
        inviteField = add(EditText(this).apply { hint = "邀请码" })
        add(Button(this).apply { text = "兑换邀请码"; setOnClickListener { redeemInvite() } })
        inviteText = add(TextView(this))
        setContentView(ScrollView(this).apply { addView(layout) })
        // The mic button is created without a label; this call gives it one.
        showListening(false)
        showPairing()
        showInvite()

        // Asks only for the permissions not yet granted, and asks nothing if both are held.
        val missing = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 0)
    }

    override fun onStop() {
        // Cancels rather than stops, so a session running while the screen is hidden yields no
        // transcript. The engine object is kept until onDestroy.
        if (listening) {
            engine?.cancelListening()
            showListening(false)
        }
        super.onStop()
    }

    override fun onDestroy() {
        engine?.destroy()
        super.onDestroy()
    }

    /**
     * Engines may call these from their own threads; runOnUiThread runs the block at once when
     * already on the UI thread and posts it otherwise.
     */
    override fun onAmplitude(value: Float) = runOnUiThread { waveform.setAmplitude(value) }

    override fun onPartialTranscript(text: String) = runOnUiThread { liveText.text = text }

    override fun onFinalTranscript(text: String) = runOnUiThread {
        liveText.text = text
        showListening(false)
        // Ids, mode and secret are read from settings on the UI thread, before the worker thread
        // starts.
        val request = InputTextRequest(settings.androidDeviceId, settings.windowsDeviceId, settings.inputMode, text)
        val relay = RelayApiClient(settings.relayUrl)
        val secret = settings.pairingSecret
        resultText.text = "正在发送到电脑…"
        // The worker does the blocking POST. Success shows the relay's finalText, and failure
        // shows the exception message through inBackground.
        inBackground({ relay.sendInputText(request, secret).finalText }) { resultText.text = it }
    }

    override fun onError(message: String) = runOnUiThread {
        resultText.text = message
        showListening(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val text = data?.getStringExtra(QrCaptureActivity.EXTRA_TEXT)
        // data is null when the scanner was backed out of; any other request code, a cancelled
        // result or a missing extra leaves everything unchanged.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK || text == null) return
        val payload = try {
            // getString throws JSONException when the text is not a JSON object or lacks any of
            // the five keys. Plain text therefore gives the message below, and settings are left
            // untouched.
            JSONObject(text).run {
                PairingQrPayload(getString("kind"), getString("token"), getString("relayUrl"), getString("expiresAt"), getString("secret"))
            }
        } catch (exception: JSONException) {
            resultText.text = "二维码不是配对信息"
            return
        }
        val androidDeviceId = settings.androidDeviceId
        // Settings change only after the relay accepts the token. The payload's relayUrl then
        // replaces both the stored address and the field.
        inBackground({ RelayApiClient(payload.relayUrl).redeemPairing(payload, androidDeviceId) }) { binding ->
            settings.relayUrl = payload.relayUrl
            settings.windowsDeviceId = binding.windowsDeviceId
            settings.pairingSecret = binding.secret
            relayUrlField.setText(settings.relayUrl)
            resultText.text = "配对成功"
            showPairing()
        }
    }

    private fun toggleDictation() {
        // A second press stops the engine, which may still deliver a final transcript, unlike the
        // cancel in onStop.
        if (listening) {
            engine?.stopListening()
            showListening(false)
            return
        }
        val relayUrl = saveRelayUrl()
        engine?.destroy()
        // The engine is rebuilt from settings on every start, so a chooser change takes effect on
        // the next press.
        val nextEngine = when (settings.asrEngine) {
            AsrEngine.Cloud -> CloudSpeechRecognizerEngine(
                relayUrl,
                settings.androidDeviceId,
                settings.windowsDeviceId,
                settings.pairingSecret
            )
            AsrEngine.Native -> NativeSpeechRecognizerEngine(this)
            AsrEngine.Whisper -> WhisperSpeechRecognizerEngine()
        }
        engine = nextEngine
        liveText.text = ""
        resultText.text = ""
        // Shown first: an engine may report an error from within startListening.
        showListening(true)
        nextEngine.startListening(this)
    }

    private fun redeemInvite() {
        // Trimmed, so " INVITE-1 " is sent as "INVITE-1"; blank input never reaches the relay.
        val code = inviteField.text.toString().trim()
        if (code.isEmpty()) {
            resultText.text = "请输入邀请码"
            return
        }
        val relay = RelayApiClient(saveRelayUrl())
        val androidDeviceId = settings.androidDeviceId
        // Settings change only on success. A refused code leaves inviteRedeemed as it was and
        // shows the relay's error text.
        inBackground({ relay.redeemInvite(androidDeviceId, code) }) { status ->
            settings.inviteRedeemed = true
            settings.inviteStatus = status
            showInvite()
        }
    }

    /** Runs [work] on a worker thread; its result goes to [done] on the UI thread, a failure to the result line. */
    private fun <T> inBackground(work: () -> T, done: (T) -> Unit) {
        thread {
            // runCatching catches any Throwable from work, including IOException and JSONException
            // from RelayApiClient. A null message falls back to the class name.
            val result = runCatching(work)
            runOnUiThread { result.fold(done) { resultText.text = it.message ?: it.javaClass.simpleName } }
        }
    }

    private fun saveRelayUrl(): String {
        // Stores the raw field text; RelayApiClient trims whitespace and trailing slashes when it
        // builds its base URL.
        settings.relayUrl = relayUrlField.text.toString()
        return settings.relayUrl
    }

    private fun showListening(value: Boolean) {
        listening = value
        micButton.text = if (value) "停止说话" else "开始说话"
        waveform.setRecording(value)
    }

    private fun showPairing() {
        val windowsDeviceId = settings.windowsDeviceId
        // An empty windowsDeviceId is the unpaired state.
        pairingText.text = if (windowsDeviceId.isEmpty()) "未配对电脑" else "已配对电脑：$windowsDeviceId"
    }

    private fun showInvite() {
        inviteText.text = "邀请状态：" + settings.inviteStatus.ifEmpty { "未兑换" }
    }

    private fun <T : android.view.View> add(view: T): T = view.also { layout.addView(it) }

    /**
     * Button ids are index + 1, and check(selected + 1) and id - 1 map between the two. For
     * example, the second label gets id 2 and reports index 1.
     */
    private fun addChooser(labels: List<String>, selected: Int, onChosen: (Int) -> Unit) = add(RadioGroup(this)).apply {
        labels.forEachIndexed { index, label -> addView(RadioButton(context).apply { id = index + 1; text = label }) }
        check(selected + 1)
        setOnCheckedChangeListener { _, id -> onChosen(id - 1) }
    }

    companion object {
        private const val SCAN_REQUEST = 1
    }
}
