/*
 * Takes one page of taxi orders and applies it to TaxiOrderFragment's list, or undoes the page
 * advance when the request fails.
 */
package com.syvalia.user.ui.taxi

import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.network.entity.TaxiOrder

class TaxiOrdersSubscriber(private val fragment: BaseFragment, private val showToast: Boolean, helper: RequestHelper?, private val orderFragment: TaxiOrderFragment) : ResultDataSubscriber<ArrayList<TaxiOrder>>(helper) {
    override fun onSuccess(msg: String?, data: ArrayList<TaxiOrder>?) {
        fragment.dismissDialog()
        orderFragment.lvOrder.setRefreshing(false)
        // Null data leaves the list as it was, though the refresh spinner has already stopped.
        if (data != null) {
            // Page 1 replaces the list and later pages append to it; for example, page 2 with 10
            // orders grows 10 rows to 20.
            if (orderFragment.page == 1) {
                orderFragment.orders.clear()
            }
            orderFragment.orders.addAll(data)
            orderFragment.adapter.notifyDataSetChanged()
            if (orderFragment.orders.isEmpty()) {
                orderFragment.lvOrder.setLoadMoreText("暂无数据")
            }
        }
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        fragment.dismissDialog()
        super.onError(code, msg)
        // This undoes onLoadMore's page++, so the next load-more asks for the same page again;
        // page 1 is never lowered.
        if (orderFragment.page > 1) orderFragment.page--
        orderFragment.lvOrder.setRefreshing(false)
    }
}
