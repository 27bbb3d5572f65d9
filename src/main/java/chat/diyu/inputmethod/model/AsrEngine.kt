/*
 * Speech recognition engines keyed by a wire string; fromWireValue maps any unmatched string,
 * including an empty one, to Cloud.
 */
package chat.diyu.inputmethod.model

enum class AsrEngine(val wireValue: String, val label: String) {
    Cloud("cloud", "云端语音识别"),
    Native("native", "系统语音识别"),
    Whisper("whisper", "Whisper 本地模型");

    companion object {
        fun fromWireValue(value: String): AsrEngine =
            entries.firstOrNull { it.wireValue == value } ?: Cloud
    }
}
