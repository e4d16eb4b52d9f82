/*
 * Handles the cancelRealOrder reply that TicketDetailGetTuiFlCallback sends for real-time orders,
 * reaching the page through callback.request.ticketActivity.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast

class TicketDetailRealOrderCancelSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper,
    val callback: TicketDetailGetTuiFlCallback
) : ResultDataSubscriber<Any>(helper) {
    override fun onSuccess(msg: String?, data: Any?) {
        callback.request.ticketActivity.myToast("退票成功")
        // Reloads the ticket detail so the page shows the order after the cancel, and the loading
        // dialog is closed on both paths.
        callback.request.ticketActivity.getData()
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
