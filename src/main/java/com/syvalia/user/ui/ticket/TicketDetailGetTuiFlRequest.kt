/*
 * Handles the reply that supplies fl, then shows a CancelDialog whose callback holds this
 * subscriber, so later requests reach ticketActivity through it. The loading dialog on activity is
 * dismissed after both success and error.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import com.google.gson.JsonObject
import com.syvalia.user.dialog.CancelDialog
import org.jetbrains.anko.bundleOf

class TicketDetailGetTuiFlRequest(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, val ticketActivity: TicketDetailActivity) :
    ResultDataSubscriber<Any>(helper) {
    // Shows the cancel dialog with the refund rate ("fl") returned by the server
    override fun onSuccess(msg: String?, data: Any?) {
        (data as JsonObject?)?.run {
            // A missing fl key gives 0.0, and null data skips the dialog but still dismisses the
            // loading dialog.
            val fl = optDouble("fl", 0.0)
            val dialog = CancelDialog().apply {
                arguments = bundleOf("num" to ticketActivity.num, "fl" to fl)
                setCallback(TicketDetailGetTuiFlCallback(fl, this@TicketDetailGetTuiFlRequest))
            }
            dialog.show(ticketActivity.supportFragmentManager, "cancel")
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
