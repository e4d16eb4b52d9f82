/*
 * Wraps one SpannableString and stacks color, size and bold spans on character ranges, returning
 * itself for chaining.
 */
package cn.sinata.xldutils.utils

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * 给文字的区间[start, end)设置颜色、字号、粗体
 */
class SpanBuilder(text: CharSequence) {

    private val span = SpannableString(text)

    fun color(context: Context, start: Int, end: Int, colorRes: Int): SpanBuilder {
        // Indices are start inclusive and end exclusive. A range past the text length throws.
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun size(start: Int, end: Int, sizeSp: Int): SpanBuilder {
        // The true flag makes AbsoluteSizeSpan treat the value as density-independent pixels.
        span.setSpan(AbsoluteSizeSpan(sizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun bold(start: Int, end: Int, bold: Boolean = true): SpanBuilder {
        // False adds nothing and leaves any bold already applied.
        if (bold) {
            span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    fun build(): CharSequence = span
}
