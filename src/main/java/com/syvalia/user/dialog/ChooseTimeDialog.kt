/*
 * Lets the user pick a date and an hour on two wheels in a bottom-anchored dialog, then sends the
 * result to Callback as one string. Without a startTime argument it offers 60 days starting
 * tomorrow and all 24 hours. With one, it offers a one-way entry plus eight days from startTime
 * and rebuilds the hour wheel on each date change. initTime must fill times and hours before
 * setDate, setTime and the confirm handler index into them.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.view.WheelView

import com.syvalia.user.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChooseTimeDialog : DialogFragment() {

    private var callback: Callback? = null
    /**
     * A missing argument yields 0, which selects departure mode in every branch below.
     */
    private val startTime by lazy { arguments?.getLong("startTime") ?: 0L }
    /**
     * Captured when the fragment is constructed, so departure dates count from then.
     */
    private val time = System.currentTimeMillis()
    /**
     * Epoch millis per selectable day. In departure mode, wheel index i maps to times[i]; in
     * return mode, wheel index k maps to times[k - 1].
     */
    private val times = ArrayList<Long>()
    private val hours = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_double_wheel, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window.setLayout(matchParent, wrapContent)
        dialog!!.window.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).text = if (startTime == 0L) "出发时间" else "返回时间"
        initTime()
        setDate()
        setTime()
        // Only return mode needs this, because the offered hours depend on whether the chosen
        // entry is one-way, the start day or a later day.
        requireView().findViewById<WheelView>(R.id.wv_1).setOnWheelViewListener { selectedIndex, item ->
            if (startTime != 0L) {
                setTime()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            if (startTime == 0L)
                // Builds "yyyy-MM-dd " plus the hour item padded to two digits, then turns the
                // suffix into minutes. For example, "9点" becomes "09点" and then "09:00", while
                // "12点" becomes "12:00".
                callback?.onOk("${times[requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex].toTime("yyyy-MM-dd ")}${if (requireView().findViewById<WheelView>(R.id.wv_2).seletedItem.length == 2) "0" + requireView().findViewById<WheelView>(R.id.wv_2).seletedItem else requireView().findViewById<WheelView>(R.id.wv_2).seletedItem}".replace("点", ":00"))
            else {
                // Index 0 in return mode is the one-way entry, so its label is sent instead of a
                // date.
                if (requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex == 0) callback?.onOk("单程")
                else
                    callback?.onOk("${times[requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex - 1].toTime("yyyy-MM-dd ")}${if (requireView().findViewById<WheelView>(R.id.wv_2).seletedItem.length == 2) "0" + requireView().findViewById<WheelView>(R.id.wv_2).seletedItem else requireView().findViewById<WheelView>(R.id.wv_2).seletedItem}".replace("点", ":00"))
            }
            dismiss()
        }
    }

    //初始化 时间选择 和  小时选择
    private fun initTime() {
        if (startTime == 0L) {
            for (i in 1L..60L) {
                times.add(i * 24 * 60 * 60 * 1000 + time)
            }
        } else {
            for (i in 0L..7L) {
                times.add(i * 24 * 60 * 60 * 1000 + startTime)
            }
        }
        for (i in 0..23) {
            hours.add("${i}点")
        }
    }

    //设置 日期选择
    private fun setDate() {
        if (startTime == 0L) {
            requireView().findViewById<WheelView>(R.id.wv_1).setItems((1L..60L).map {
                val date = StringBuilder("${(60L * 60 * 24 * 1000 * it + time).toTime("MM月dd日")}")
                // Drops a leading zero from the day before the one from the month. For "03月05日",
                // deleting index 3 gives "03月5日", then deleting index 0 gives "3月5日"; in the
                // reverse order, the day's digit would no longer sit at index 3.
                if (date[3] == '0') {
                    date.deleteCharAt(3)
                }
                if (date[0] == '0') {
                    date.deleteCharAt(0)
                }
                date.toString()
            })
        } else {
            // Nine entries: the one-way label and eight dates whose offsets (it - 1) match the
            // indexes in times.
            requireView().findViewById<WheelView>(R.id.wv_1).setItems((0L..8L).map {
                if (it == 0L) {
                    "单程"
                } else {
                    val date = StringBuilder("${(startTime + 60L * 60 * 24 * 1000 * (it - 1)).toTime("MM月dd日")}")
                    if (date[3] == '0') {
                        date.deleteCharAt(3)
                    }
                    if (date[0] == '0') {
                        date.deleteCharAt(0)
                    }
                    date.toString()
                }
            })
        }
        requireView().findViewById<WheelView>(R.id.wv_1).setSeletion(0)
    }

    //设置 小时选择
    private fun setTime() {
        if (startTime == 0L)
            requireView().findViewById<WheelView>(R.id.wv_2).setItems(hours)
        else {
            if (requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex == 0) {
                requireView().findViewById<WheelView>(R.id.wv_2).setItems(ArrayList<String>())
            } else if (requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex == 1) {
                // On the start day, only hours from startTime's hour onward are offered; a start
                // at 14:30 gives subList(14, 24), which is "14点" to "23点".
                requireView().findViewById<WheelView>(R.id.wv_2).setItems(hours.subList(startTime.toTime("HH").toInt(), hours.size))
            } else {
                requireView().findViewById<WheelView>(R.id.wv_2).setItems(hours)
            }
        }
        // Resets to the first hour after each rebuild, since the previous index may not exist in
        // the new list.
        requireView().findViewById<WheelView>(R.id.wv_2).setSeletion(0)

    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(s: String)
    }
}
