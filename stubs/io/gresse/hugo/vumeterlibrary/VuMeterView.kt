// Stand-in for io.gresse.hugo.vumeterlibrary's VuMeterView, which no registry here serves: plain
// bars that move while resumed, hold while paused and are gone when stopped.
package io.gresse.hugo.vumeterlibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Random

/**
 * Ignores attrs, from which VuMeterView reads its bar count, colour and speed.
 */
class VuMeterView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.parseColor("#ffd600") }
    private val random = Random()
    private val levels = FloatArray(3)
    private var moving = false

    fun resume(animate: Boolean) {
        moving = true
        invalidate()
    }

    fun pause() {
        moving = false
        invalidate()
    }

    /**
     * Ignores animate, so the bars drop to zero at once.
     */
    fun stop(animate: Boolean) {
        moving = false
        levels.fill(0f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val barWidth = width / (levels.size * 2f - 1)
        for (i in levels.indices) {
            if (moving) levels[i] = 0.2f + 0.8f * random.nextFloat()
            val left = i * 2 * barWidth
            canvas.drawRect(left, height * (1 - levels[i]), left + barWidth, height.toFloat(), paint)
        }
        if (moving) postInvalidateDelayed(100)
    }
}
