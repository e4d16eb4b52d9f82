/*
 * Handles the buttons of the CancelDialog built by TicketDetailGetTuiFlRequest. OK sends one of
 * two server requests with the dialog's value i and the server's fl, chosen by
 * ticketActivity.realTime, and a subscriber then reloads the ticket detail.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.defaultScheduler
import com.syvalia.user.dialog.CancelDialog
import com.syvalia.user.network.HttpManager
import org.jetbrains.anko.startActivity

class TicketDetailGetTuiFlCallback(private val fl: Double, val request: TicketDetailGetTuiFlRequest) : CancelDialog.OnClickCallback {
    override fun onRule() {
        request.ticketActivity.startActivity<TuiRuleActivity>("orderId" to request.ticketActivity.id)
    }

    /**
     * Cancel sends no request and leaves the page unchanged.
     */
    override fun onCancel() {
    }

    override fun onOk(i: Int) {
        if (request.ticketActivity.realTime) {
            // Argument order differs: cancelRealOrder takes i before fl, while tuiTicket takes fl
            // before i.
            HttpManager.cancelRealOrder(request.ticketActivity.id, i, fl).defaultScheduler().subscribe(
                TicketDetailRealOrderCancelSubscriber(
                    request.ticketActivity,
                    true,
                    request.ticketActivity,
                    this
                )
            )
        } else {
            HttpManager.tuiTicket(request.ticketActivity.id, fl, i).defaultScheduler().subscribe(
                TicketDetailTuiTicketSubscriber(
                    request.ticketActivity,
                    true,
                    request.ticketActivity,
                    this
                )
            )
        }
    }

}
