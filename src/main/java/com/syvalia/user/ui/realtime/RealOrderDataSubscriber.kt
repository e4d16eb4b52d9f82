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
class RealOrderDataSubscriber(private val activity: BaseActivity,private val showToast: Boolean, helper: RequestHelper, val outer: ShowTripDetailClickListener) : ResultDataSubscriber<JsonObject>(helper) {
    override fun onSuccess(msg: String?, data: JsonObject?) {

        // The panel is made visible before the animation starts, so the slide-in is actually seen.
        outer.activity.findViewById<ConstraintLayout>(R.id.cl_detail).visible()
        val animation = AnimationUtils.loadAnimation(outer.activity, R.anim.real_order_trans_in)
        outer.activity.findViewById<ConstraintLayout>(R.id.cl_detail).startAnimation(animation)

        outer.activity.findViewById<ConstraintLayout>(R.id.cl_condition).gone()

        outer.activity.findViewById<TextView>(R.id.tv_start_title).text = "确认线路"
        outer.activity.findViewById<TextView>(R.id.tv_end_title).gone()
        outer.activity.findViewById<ImageView>(R.id.iv_center_title).gone()

        // The endpoints are copied from the tv_qi and tv_zhong labels, not from the response.
        outer.activity.findViewById<TextView>(R.id.tv_start).text = outer.activity.findViewById<TextView>(R.id.tv_qi).text
        outer.activity.findViewById<TextView>(R.id.tv_end).text = outer.activity.findViewById<TextView>(R.id.tv_zhong).text

        // On null data the panels still switch, but the stored fields keep their earlier values.
        data?.let {
            outer.activity.findViewById<TextView>(R.id.tv_start_time).text = data.optString("startTime")
            outer.activity.findViewById<TextView>(R.id.tv_end_time).text = data.optString("endTime")
            // Missing keys fall back to the opt defaults, and those defaults are then sent with
            // the order.
            outer.activity.jlStart = data.optLong("jlStart")
            outer.activity.jsEnd = data.optLong("jsEnd")
            outer.activity.stopTime = data.optInt("stopTime")
            outer.activity.isTu = data.optInt("isTu")
            // Only an isTu of 1 changes tv_past and tv_origin. Any other value leaves them as they
            // were, without hiding them.
            if (outer.activity.isTu == 1) {
                outer.activity.findViewById<TextView>(R.id.tv_past).visible()
                outer.activity.findViewById<TextView>(R.id.tv_origin).text = outer.activity.findViewById<TextView>(R.id.tv_start_1).text
                outer.activity.findViewById<TextView>(R.id.tv_origin).visible()
            }
        }

        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()

    }
}
