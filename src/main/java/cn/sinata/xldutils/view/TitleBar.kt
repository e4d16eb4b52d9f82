/*
 * A title bar built in code: a FrameLayout holding a start-aligned back label, a centred
 * single-line title and an end-aligned horizontal row for buttons. Tapping the back label walks
 * the context chain to its Activity and finishes it. Callers use leftView and titleView directly,
 * and add right-side buttons with addRightButton, which later calls address by the order they were
 * added.
 */
package cn.sinata.xldutils.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 标题栏：左边返回，中间标题，右边按钮
 */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val leftView: TextView = TextView(context)
    val titleView: TextView = TextView(context)
    private val rightLayout = LinearLayout(context)

    init {
        // Sizes go through dp(), which rounds to whole pixels: at density 2.75, dp(48) is
        // 48*2.75+0.5 = 132.5, truncated to 132.
        minimumHeight = dp(48)
        // The FrameLayout constructor has already applied any XML background, so white is only the
        // fallback.
        if (background == null) {
            setBackgroundColor(Color.WHITE)
        }

        leftView.gravity = Gravity.CENTER_VERTICAL
        leftView.minWidth = dp(48)
        leftView.setPadding(dp(12), 0, dp(12), 0)
        leftView.setTextColor(Color.parseColor("#333333"))
        // When no Activity turns up in the context chain, the tap does nothing.
        leftView.setOnClickListener { findActivity()?.finish() }
        addView(leftView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))

        titleView.gravity = Gravity.CENTER
        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        // Keeps the centred title clear of the side views, fixed once from the display width: at
        // 1080 px and density 3 it is capped at 1080 - 480 = 600 px and ellipsized beyond.
        titleView.maxWidth = context.resources.displayMetrics.widthPixels - dp(160)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleView.setTextColor(Color.parseColor("#333333"))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        rightLayout.orientation = LinearLayout.HORIZONTAL
        rightLayout.gravity = Gravity.CENTER_VERTICAL
        addView(rightLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun setTitleColor(colorRes: Int) {
        titleView.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    fun showLeft(show: Boolean) {
        leftView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Each call appends one TextView, so buttons run left to right in call order; iconRes 0 gives
     * no icon.
     */
    fun addRightButton(text: String?, iconRes: Int = 0, onClickListener: View.OnClickListener? = null): TextView {
        val button = TextView(context)
        button.text = text
        button.gravity = Gravity.CENTER
        button.setPadding(dp(12), 0, dp(12), 0)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        button.setTextColor(Color.parseColor("#333333"))
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        button.setOnClickListener(onClickListener)
        rightLayout.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return button
    }

    fun addRightButton(text: String?, listener: View.OnClickListener): TextView = addRightButton(text, 0, listener)

    /**
     * index counts right buttons from 0 in the order added; hidden ones still count.
     */
    fun getRightButton(index: Int): TextView = rightLayout.getChildAt(index) as TextView

    fun hideAllRightButton() {
        for (i in 0 until rightLayout.childCount) {
            // Buttons are only set GONE, not removed, so they keep their indexes and can be shown
            // again.
            rightLayout.getChildAt(i).visibility = View.GONE
        }
    }

    private fun findActivity(): Activity? {
        var c = context
        // Unwraps ContextWrapper layers until an Activity turns up; returns null once a
        // non-wrapper context is reached.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
