/*
 * Divides the padded height into equal slots, one for each letter. onDraw and onTouchEvent both
 * use itemHeight, so a touch's y lands on the letter drawn there. selected holds the highlighted
 * index, or -1 when none is highlighted. The listener fires only when the index changes.
 */
package com.syvalia.user.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * A vertical A–Z and "#" letter bar; touching or sliding over a letter reports it.
 */
class IndexSideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    /**
     * 26 letters plus "#" make 27 slots.
     */
    private val letters = ('A'..'Z').map { it.toString() } + "#"
    private var selected = -1
    private var listener: ((String) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }

    fun setOnSelectIndexItemListener(listener: (letter: String) -> Unit) {
        this.listener = listener
    }

    /**
     * For example, a content height of 540 px gives 20 px per letter.
     */
    private fun itemHeight() = (height - paddingTop - paddingBottom).toFloat() / letters.size

    override fun onDraw(canvas: Canvas) {
        val h = itemHeight()
        if (h <= 0) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val fm = paint.fontMetrics
        letters.forEachIndexed { i, s ->
            paint.color = if (i == selected) Color.parseColor("#FF8A00") else Color.parseColor("#666666")
            paint.isFakeBoldText = i == selected
            // Subtracting half of ascent plus descent centres the glyph vertically in its slot.
            val cy = paddingTop + h * i + h / 2 - (fm.ascent + fm.descent) / 2
            canvas.drawText(s, cx, cy, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val h = itemHeight()
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (h > 0) {
                    // A touch above the first slot or below the last clamps to "A" or "#". For
                    // example, y 95 with no padding and h 20 gives index 4, which is "E".
                    val i = ((event.y - paddingTop) / h).toInt().coerceIn(0, letters.size - 1)
                    if (i != selected) {
                        selected = i
                        invalidate()
                        listener?.invoke(letters[i])
                    }
                }
            }
            // Lifting clears the highlight without telling the listener.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selected = -1
                invalidate()
                if (event.action == MotionEvent.ACTION_UP) performClick()
            }
        }
        // Returns true even on a zero height, so the bar keeps receiving the move events.
        return true
    }
}
