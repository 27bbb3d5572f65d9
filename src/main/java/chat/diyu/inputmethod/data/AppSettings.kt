/*
 * Keeps each setting in a private SharedPreferences file behind a typed property. Getters fall
 * back to a default when a key is missing, and setters write with apply(). Enum settings are
 * stored as their wire strings and read back through fromWireValue, so an unrecognised stored
 * string becomes that enum's fallback instead of failing.
 */
package chat.diyu.inputmethod.data

import android.content.Context
import android.content.SharedPreferences
import chat.diyu.inputmethod.model.AsrEngine
import chat.diyu.inputmethod.model.InputMode
import java.util.UUID

class AppSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("diyu_input_method", Context.MODE_PRIVATE)

    var relayUrl: String
        get() = prefs.getString("relay_url", "http://203.0.113.10") ?: "http://203.0.113.10"
        set(value) = prefs.edit().putString("relay_url", value.trim().trimEnd('/')).apply()

    // Generated once on first access and kept afterwards.
    val androidDeviceId: String
        get() {
            // A blank stored value counts as missing, so a new id is generated and overwrites it.
            val existing = prefs.getString("android_device_id", null)
            if (!existing.isNullOrBlank()) {
                return existing
            }

            val generated = "android_${UUID.randomUUID()}"
            // apply() updates the in-memory preferences at once and writes to disk later, so later
            // reads in this process return the same id.
            prefs.edit().putString("android_device_id", generated).apply()
            return generated
        }

    /**
     * Trimmed before storing, and read back as an empty string when unset.
     */
    var windowsDeviceId: String
        get() = prefs.getString("windows_device_id", "") ?: ""
        set(value) = prefs.edit().putString("windows_device_id", value.trim()).apply()

    var pairingSecret: String
        get() = prefs.getString("pairing_secret", "") ?: ""
        set(value) = prefs.edit().putString("pairing_secret", value.trim()).apply()

    var inputMode: InputMode
        get() = InputMode.fromWireValue(
            prefs.getString("input_mode", InputMode.LightCleanup.wireValue) ?: InputMode.LightCleanup.wireValue
        )
        set(value) = prefs.edit().putString("input_mode", value.wireValue).apply()

    var asrEngine: AsrEngine
        get() = AsrEngine.fromWireValue(
            prefs.getString("asr_engine", AsrEngine.Cloud.wireValue) ?: AsrEngine.Cloud.wireValue
        )
        set(value) = prefs.edit().putString("asr_engine", value.wireValue).apply()

    var inviteRedeemed: Boolean
        get() = prefs.getBoolean("invite_redeemed", false)
        set(value) = prefs.edit().putBoolean("invite_redeemed", value).apply()

    var inviteStatus: String
        get() = prefs.getString("invite_status", "") ?: ""
        set(value) = prefs.edit().putString("invite_status", value).apply()
}
