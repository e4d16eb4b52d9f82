/*
 * Handles the trip-detail response requested by ShowTripDetailClickListener. On success it hides
 * cl_condition, shows cl_detail with an animation, retitles the header and copies the chosen start
 * and end names from tv_qi and tv_zhong into tv_start and tv_end. It then writes startTime,
 * endTime, jlStart, jsEnd, stopTime and isTu from the JSON onto ConfirmRealLineActivity. Both
 * callbacks dismiss the dialog of the activity passed in.
 */
package com.syvalia.user.ui.realtime

import android.view.animation.AnimationUtils
import android.support.constraint.ConstraintLayout
import android.widget.ImageView
import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optInt
import cn.sinata.xldutils.utils.optLong
import cn.sinata.xldutils.utils.optString
import cn.sinata.xldutils.visible
import com.google.gson.JsonObject
import com.syvalia.user.R

/**
 * Shows the trip detail panel and stores the timing and distance fields that the order request in
 * CreateRealOrderClickListener later sends.
 */
class RealOrderDataSubscriber(private val activity: BaseActivity,private val showToast: Boolean, helper: RequestHelper, val clickListener: ShowTripDetailClickListener) : ResultDataSubscriber<JsonObject>(helper) {
    /**
     * The panel switch and retitling happen even when data is null. Only the times, distances and
     * the isTu labels depend on it.
     */
    override fun onSuccess(msg: String?, data: JsonObject?) {

        clickListener.activity.findViewById<ConstraintLayout>(R.id.cl_detail).visible()
        val animation = AnimationUtils.loadAnimation(clickListener.activity, R.anim.real_order_trans_in)
        clickListener.activity.findViewById<ConstraintLayout>(R.id.cl_detail).startAnimation(animation)

        clickListener.activity.findViewById<ConstraintLayout>(R.id.cl_condition).gone()

        clickListener.activity.findViewById<TextView>(R.id.tv_start_title).text = "确认线路"
        clickListener.activity.findViewById<TextView>(R.id.tv_end_title).gone()
        clickListener.activity.findViewById<ImageView>(R.id.iv_center_title).gone()

        clickListener.activity.findViewById<TextView>(R.id.tv_start).text = clickListener.activity.findViewById<TextView>(R.id.tv_qi).text
        clickListener.activity.findViewById<TextView>(R.id.tv_end).text = clickListener.activity.findViewById<TextView>(R.id.tv_zhong).text

        // With null data, tv_start_time and tv_end_time keep their earlier text, and the order
        // request would send that text.
        data?.let {
            clickListener.activity.findViewById<TextView>(R.id.tv_start_time).text = data.optString("startTime")
            clickListener.activity.findViewById<TextView>(R.id.tv_end_time).text = data.optString("endTime")
            clickListener.activity.jlStart = data.optLong("jlStart")
            clickListener.activity.jsEnd = data.optLong("jsEnd")
            clickListener.activity.stopTime = data.optInt("stopTime")
            // isTu is stored for the order request and also decides whether the extra labels below
            // are shown.
            clickListener.activity.isTu = data.optInt("isTu")
            // Only a value of 1 reveals tv_past and tv_origin, which takes its text from
            // tv_start_1. Any other value leaves both as they were, so a later response with isTu
            // 0 does not hide them.
            if (clickListener.activity.isTu == 1) {
                clickListener.activity.findViewById<TextView>(R.id.tv_past).visible()
                clickListener.activity.findViewById<TextView>(R.id.tv_origin).text = clickListener.activity.findViewById<TextView>(R.id.tv_start_1).text
                clickListener.activity.findViewById<TextView>(R.id.tv_origin).visible()
            }
        }

        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    /**
     * On error the detail panel is not shown, and the activity fields keep their earlier values.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()

    }
}
