/*
 * Groups two device ids with a secret string as one immutable value.
 */
package chat.diyu.inputmethod.model

data class PairingBinding(
    val androidDeviceId: String,
    val windowsDeviceId: String,
    val secret: String,
)
