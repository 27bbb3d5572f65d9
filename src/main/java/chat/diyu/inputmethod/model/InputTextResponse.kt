/*
 * Holds transcriptText and finalText together as one immutable value.
 */
package chat.diyu.inputmethod.model

data class InputTextResponse(
    val transcriptText: String,
    val finalText: String,
)
