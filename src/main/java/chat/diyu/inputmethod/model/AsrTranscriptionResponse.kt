/*
 * Carries one transcript string as an immutable value.
 */
package chat.diyu.inputmethod.model

data class AsrTranscriptionResponse(
    val transcriptText: String,
)
