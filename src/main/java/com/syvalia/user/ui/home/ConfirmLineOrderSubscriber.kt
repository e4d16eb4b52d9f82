/*
 * Handles the reply to an order request made from ConfirmLineActivity. On success it opens
 * CityCountryPayActivity with the returned order's id. On error it shows the message. In both
 * cases it enables tv_action again and dismisses the activity's progress dialog.
 */
package com.syvalia.user.ui.home

import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.syvalia.user.network.entity.Order
import org.jetbrains.anko.startActivity

class ConfirmLineOrderSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper,
    private val confirmLine: ConfirmLineActivity
) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        confirmLine.myToast(msg)
        // Enabling the button again lets the user send the request once more after a failure.
        confirmLine.findViewById<TextView>(R.id.tv_action).isEnabled = true
        activity.dismissDialog()
    }

    override fun onSuccess(msg: String?, data: Any?) {
        // The data is cast to Order, and its orderId becomes the "id" extra for the payment
        // screen.
        val order = data as Order?
        confirmLine.findViewById<TextView>(R.id.tv_action).isEnabled = true
        confirmLine.startActivity<CityCountryPayActivity>("id" to order!!.orderId)
        activity.dismissDialog()
    }
}
