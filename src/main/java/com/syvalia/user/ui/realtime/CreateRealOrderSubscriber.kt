/*
 * Handles the order-creation response. On success it opens CityCountryPayActivity with the new
 * order id and a realTime flag of true. On error it toasts the message. Both paths re-enable
 * tv_action, which CreateRealOrderClickListener disabled, and dismiss the dialog.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.syvalia.user.network.entity.Order
import com.syvalia.user.ui.home.CityCountryPayActivity
import org.jetbrains.anko.startActivity

class CreateRealOrderSubscriber(private val activity: BaseActivity,private val showToast: Boolean, helper: RequestHelper, val clickListener: CreateRealOrderClickListener) : ResultDataSubscriber<Order>(helper) {
    override fun onSuccess(msg: String?, data: Order?) {
        clickListener.activity.findViewById<TextView>(R.id.tv_action).isEnabled = true

        clickListener.activity.startActivity<CityCountryPayActivity>("id" to data!!.orderId, "realTime" to true)
        activity.dismissDialog()
    }

    /**
     * Returns the constructor flag, which CreateRealOrderClickListener sets to false.
     */
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // The message is toasted here whatever showToast says.
        clickListener.activity.myToast(msg)
        clickListener.activity.findViewById<TextView>(R.id.tv_action).isEnabled = true
        activity.dismissDialog()
    }
}
