/*
 * A bottom dialog with three WheelViews for year, month and day that reports the chosen date as a
 * yyyy-MM-dd string. It starts on today and rebuilds the day list whenever the year or month wheel
 * changes, so the day count fits that month. The result goes to the callback set through
 * setCallback before the dialog closes.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_choose_date.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.Calendar

/**
 * 年月日选择，回调 yyyy-MM-dd
 */
class ChooseDateDialog : DialogFragment() {

    private var callback: Callback? = null
    /**
     * Taken once when the dialog object is created, so the starting date and the year range stay
     * fixed while it is open.
     */
    private val today = Calendar.getInstance()
    /**
     * From five years back to twenty years ahead, so past and future deadlines can both be set.
     */
    private val years = (today.get(Calendar.YEAR) - 5..today.get(Calendar.YEAR) + 20).toList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_date, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog itself is built.
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wv_year.setItems(years.map { "${it}年" })
        // The current year is at index 5 of years, and Calendar months are zero-based, so both map
        // straight to wheel indexes.
        wv_year.setSeletion(years.indexOf(today.get(Calendar.YEAR)))
        wv_month.setItems((1..12).map { "${it}月" })
        wv_month.setSeletion(today.get(Calendar.MONTH))
        // setDays takes a zero-based day index, so the 15th passes 14.
        setDays(today.get(Calendar.DAY_OF_MONTH) - 1)
        // The day list follows the year and month, keeping the chosen day where it still exists.
        wv_year.setOnWheelViewListener { _, _ -> setDays(wv_day.seletedIndex) }
        wv_month.setOnWheelViewListener { _, _ -> setDays(wv_day.seletedIndex) }
        tv_cancel.setOnClickListener { dismiss() }
        tv_sure.setOnClickListener {
            // Indexes are turned back into numbers: year index 5, month index 2 and day index 4
            // give the current year followed by -03-05.
            callback?.onOk(String.format("%d-%02d-%02d", years[wv_year.seletedIndex], wv_month.seletedIndex + 1, wv_day.seletedIndex + 1))
            dismiss()
        }
    }

    private fun setDays(index: Int) {
        val calendar = Calendar.getInstance()
        calendar.clear()
        // clear() drops the time of day and other fields, so only the year, the zero-based month
        // and day 1 decide the month length.
        calendar.set(years[wv_year.seletedIndex], wv_month.seletedIndex, 1)
        val max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        wv_day.setItems((1..max).map { "${it}日" })
        // The old day index is clamped to the new length: day 31 (index 30) carried to a 28-day
        // February lands on index 27, the 28th.
        wv_day.setSeletion(Math.min(Math.max(index, 0), max - 1))
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(date: String)
    }
}
