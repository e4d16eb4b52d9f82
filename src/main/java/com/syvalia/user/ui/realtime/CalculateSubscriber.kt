/*
 * Handles a price response for ConfirmRealLineActivity: on a JsonObject payload it stores price in
 * the activity's money field, reveals the next-step button and writes the price into that button
 * and the money label, then closes the loading dialog on success or error.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.visible

import com.google.gson.JsonObject
import com.syvalia.user.R

class CalculateSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val confirmActivity: ConfirmRealLineActivity) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: Any?) {
        if (data is JsonObject) {
            confirmActivity.findViewById<TextView>(R.id.tv_next).visible()
            // money must be set before the two format calls below that read it; it is shown with
            // two decimals, so 12.5 appears as 12.50.
            confirmActivity.money = data.optDouble("price")
            confirmActivity.findViewById<TextView>(R.id.tv_next).text = String.format("%.2f元/人    下一步", confirmActivity.money)
            confirmActivity.findViewById<TextView>(R.id.tv_money).text = String.format("￥%.2f元", confirmActivity.money)
        }
        activity.dismissDialog()
    }
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
