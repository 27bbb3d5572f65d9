/*
 * Holds kind, token, relayUrl, expiresAt and secret, all as plain strings.
 */
package chat.diyu.inputmethod.model

data class PairingQrPayload(
    val kind: String,
    val token: String,
    val relayUrl: String,
    val expiresAt: String,
    val secret: String,
)
