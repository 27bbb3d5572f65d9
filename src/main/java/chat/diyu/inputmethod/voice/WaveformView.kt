/*
 * Draws nine rounded vertical bars, evenly spaced across the width and centred vertically. The
 * centre bar is tallest and the bars shrink toward the edges. Bar heights follow the latest
 * amplitude only while recording. Both setters store their value and invalidate, so the view
 * redraws with the new state.
 */
package chat.diyu.inputmethod.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

class WaveformView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x25, 0x63, 0xEB)
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10f
    }
    private var amplitude = 0f
    private var recording = false

    fun setAmplitude(value: Float) {
        // Out-of-range input is clamped, so drawing always sees a value in 0..1.
        amplitude = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setRecording(value: Boolean) {
        recording = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val midY = height / 2f
        val bars = 9
        val gap = width / (bars + 1f)
        // While recording, bars never drop below 0.12. When not recording, they use a fixed 0.04
        // whatever the amplitude.
        val baseAmplitude = if (recording) amplitude.coerceAtLeast(0.12f) else 0.04f
        for (index in 0 until bars) {
            val x = gap * (index + 1)
            // This is the distance from the centre bar (index 4) divided by 9. The end bars get
            // 4/9 ≈ 0.44, so their scale is ≈ 0.56.
            val distance = abs(index - (bars - 1) / 2f) / bars
            val scale = 1f - distance
            // At least 8 px so bars stay visible; e.g. height 100, amplitude 0.5, centre bar: 50
            // × 0.5 × 1.35 / 1.35 = 25, so full amplitude reaches the edges.
            val half = (midY * baseAmplitude * (0.35f + scale) / 1.35f).coerceAtLeast(8f)
            canvas.drawLine(x, midY - half, x, midY + half, paint)
        }
    }
}
