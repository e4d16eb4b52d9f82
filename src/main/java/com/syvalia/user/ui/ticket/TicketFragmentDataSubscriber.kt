/*
 * Handles the reply to TicketFragment's order list request and writes the result straight into
 * that fragment's list, adapter, page counter and spinner.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.network.entity.OrderRecord
import kotlinx.android.synthetic.main.fragment_ticket.*

class TicketFragmentDataSubscriber(private val fragment: BaseFragment,private val showToast:Boolean, helper: RequestHelper, private val owner: TicketFragment) : ResultDataSubscriber<ArrayList<OrderRecord>>(helper) {
    override fun isShowToast(): Boolean = showToast

    // Lowering page means a failed load-more is retried. If page 3 fails, page goes back to 2, and
    // the next load-more asks for 3 again. Page 1 never drops below 1.
    override fun onError(code: Int, msg: String) {
        fragment.dismissDialog()
        super.onError(code, msg)
        if (owner.page > 1) owner.page--
        owner.lv_order.setRefreshing(false)
    }

    // Page 1 replaces the rows and later pages append. Null data leaves the list as it was, but
    // the spinner still stops.
    override fun onSuccess(msg: String?, data: ArrayList<OrderRecord>?) {
        fragment.dismissDialog()
        owner.lv_order.setRefreshing(false)
        data?.let {
            if (owner.page == 1) {
                owner.orders.clear()
            }
            owner.orders.addAll(it)
            owner.adapter.notifyDataSetChanged()
        }
    }

}
