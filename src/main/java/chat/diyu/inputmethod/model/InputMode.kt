/*
 * Text modes keyed by a wire string; fromWireValue matches exactly, so "Custom" matches nothing
 * and falls back to LightCleanup.
 */
package chat.diyu.inputmethod.model

enum class InputMode(val wireValue: String, val label: String) {
    LightCleanup("light_cleanup", "轻清理"),
    WrittenRewrite("written_rewrite", "书面改写"),
    Custom("custom", "自定义");

    companion object {
        fun fromWireValue(value: String): InputMode =
            entries.firstOrNull { it.wireValue == value } ?: LightCleanup
    }
}
