/*
 * Bundles the device ids, mode and transcript; customPrompt and processingTarget stay null unless
 * given.
 */
package chat.diyu.inputmethod.model

data class InputTextRequest(
    val androidDeviceId: String,
    val windowsDeviceId: String,
    val mode: InputMode,
    val transcriptText: String,
    val customPrompt: String? = null,
    val processingTarget: ProcessingTarget? = null,
)
