/*
 * Processing targets keyed by a wire string; fromWireValue returns Auto for any string that
 * matches no entry.
 */
package chat.diyu.inputmethod.model

enum class ProcessingTarget(val wireValue: String, val label: String) {
    Local("local", "本地"),
    Relay("relay", "云端"),
    Auto("auto", "自动");

    companion object {
        fun fromWireValue(value: String): ProcessingTarget =
            entries.firstOrNull { it.wireValue == value } ?: Auto
    }
}
