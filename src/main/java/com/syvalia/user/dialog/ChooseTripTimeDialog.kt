/*
 * Shows a bottom-anchored picker of day, hour and ten-minute slot, starting 31 minutes after the
 * dialog is built and covering 31 days. setDate fills the day wheel once. setHour and setMin then
 * rebuild the later wheels from the current selections, so they must run in that order and run
 * again whenever an earlier wheel changes. On confirm, the slot is checked against an hour rule
 * for the sex argument and passed to the callback.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.toTime
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_date_wheel.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 出行时间选择弹窗
 */
class ChooseTripTimeDialog : DialogFragment() {

    /**
     * A missing argument gives null, which does not equal "男", so the early-hour block applies.
     */
    private val sex by lazy { arguments?.getString("sex") }

    /**
     * Fixed when the fragment is built, so the earliest choice stays tied to that moment even if
     * the dialog stays open.
     */
    private val startTime = System.currentTimeMillis() + 1000 * 60 * 31

    private val dateL = arrayListOf<Long>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_date_wheel, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window.setLayout(matchParent, wrapContent);
        dialog!!.window.setGravity(Gravity.BOTTOM);
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDate()
        setHour()
        setMin()
        wv_1.setOnWheelViewListener { selectedIndex, item ->
            setHour()
            setMin()
        }
        wv_2.setOnWheelViewListener { selectedIndex, item ->
            setMin()
        }
        tv_cancel.setOnClickListener { dismiss() }
        tv_sure.setOnClickListener {
            // Hour items look like "03点", so the first two characters give 3.
            var selHour = wv_2.seletedItem.substring(0, 2).toInt()
            // 非男性用户不能预约凌晨1点到5点
            if (sex != "男" && 1 <= selHour && 5 >= selHour) {
                myToast("抱歉，为了您的安全，不能预约凌晨1点到5点")
            } else {
                // With 14点 and 40分 picked, the display reads "MM月dd日 14点40分" and the time reads
                // "yyyy-MM-dd 14:40". The date part comes from dateL at the day wheel's index.
                callback?.onOk(wv_1.seletedItem + " " + wv_2.seletedItem + wv_3.seletedItem,
                        dateL[wv_1.seletedIndex].toTime("yyyy-MM-dd") + " " +wv_2.seletedItem.replace("点",":")+wv_3.seletedItem.replace("分",""))
                dismiss()
            }
        }
    }

    private fun setDate() {
        dateL.addAll((0L..30L).map { startTime + 1000L * 60 * 60 * 24 * it })
        wv_1.setItems(dateL.map { it.toTime("MM月dd日") })
        wv_1.setSeletion(0)
    }

    private fun setHour() {
        val min = if (wv_1.seletedIndex == 0) startTime.toTime("HH").toInt() else 0
        wv_2.setItems((min..23).map { "%02d点".format(it) })
        wv_2.setSeletion(0)
    }

    private fun setMin() {
        // Only the tens digit of startTime's minutes is kept. At 14:47, the first hour of the
        // first day offers only 40分 and 50分.
        val min = if (wv_1.seletedIndex == 0 && wv_2.seletedIndex == 0) startTime.toTime("mm").substring(0, 1).toInt() else 0
        wv_3.setItems((min..5).map { "%d0分".format(it) })
        wv_3.setSeletion(0)
    }

    private var callback: Callback? = null
    fun setCallback(callback: ChooseTripTimeDialog.Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(display: String, time: String)
    }
}
