/*
 * star counts the filled stars, from 0 to 5. setStar changes it from code without calling the
 * listener. Touches set it to a value from 1 to 5 and report that value to the listener as a
 * Float. starSize is shared by drawing and hit testing, so a touch maps onto the stars as drawn.
 * One Path is rebuilt for each star in turn.
 */
package com.syvalia.user.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A row of five stars; touching or dragging across it picks a whole number of stars.
 */
class StarBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val count = 5
    private var star = 0
    private var listener: ((Float) -> Unit)? = null
    private val density = resources.displayMetrics.density
    private val gap = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Whether touches change the stars; follows View.isClickable, which callers turn off once an
     * evaluation is shown read-only.
     */
    val clickable: Boolean
        get() = isClickable

    /**
     * Touches are on by default. clickable reads this flag, so clearing it makes the bar
     * read-only.
     */
    init {
        isClickable = true
    }

    /**
     * Clamps to the range 0 to 5 and redraws. The listener is not called.
     */
    fun setStar(star: Int) {
        this.star = star.coerceIn(0, count)
        invalidate()
    }

    fun setOnRatingChangeListener(listener: (star: Float) -> Unit) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The wanted size is five 24dp stars plus four 8dp gaps. For example, at density 2 the
        // width is 240 + 64 = 304 px and the height is 48 px, plus padding.
        val size = 24 * density
        val w = (size * count + gap * (count - 1)).toInt() + paddingLeft + paddingRight
        val h = size.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    /**
     * Takes the smaller of the height and the per-star share of the width, so the stars stay
     * square and still fit.
     */
    private fun starSize(): Float {
        val byHeight = (height - paddingTop - paddingBottom).toFloat()
        val byWidth = (width - paddingLeft - paddingRight - gap * (count - 1)) / count
        return minOf(byHeight, byWidth)
    }

    override fun onDraw(canvas: Canvas) {
        val size = starSize()
        if (size <= 0) return
        for (i in 0 until count) {
            val left = paddingLeft + i * (size + gap)
            buildStar(left + size / 2, paddingTop + size / 2, size / 2)
            // Stars at an index below star are filled. The rest are drawn as grey outlines.
            if (i < star) {
                paint.style = Paint.Style.FILL
                paint.color = Color.parseColor("#FF8A00")
            } else {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = density * 1.5f
                paint.color = Color.parseColor("#CCCCCC")
            }
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Traces ten points every 36 degrees, starting at the top (-90 degrees). The points alternate
     * between the outer radius and an inner radius of 0.4 times the outer.
     */
    private fun buildStar(cx: Float, cy: Float, outer: Float) {
        val inner = outer * 0.4f
        path.reset()
        for (k in 0 until 10) {
            val r = if (k % 2 == 0) outer else inner
            val angle = Math.toRadians(-90.0 + k * 36.0)
            val x = cx + (r * Math.cos(angle)).toFloat()
            val y = cy + (r * Math.sin(angle)).toFloat()
            if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets a read-only or disabled bar pass its touches on.
        if (!clickable || !isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val size = starSize()
                if (size > 0) {
                    // The gap after a star counts toward that star. For example, with size 48, gap
                    // 16 and no padding, x 70 gives 70/64 = 1, so 2 stars, and x 55 gives 1 star.
                    val picked = ((event.x - paddingLeft) / (size + gap)).toInt() + 1
                    // A touch can't pick zero. Anything left of the first star gives 1, and
                    // anything right of the last gives 5.
                    val value = picked.coerceIn(1, count)
                    if (value != star) {
                        star = value
                        invalidate()
                        listener?.invoke(value.toFloat())
                    }
                }
                if (event.action == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }
}
