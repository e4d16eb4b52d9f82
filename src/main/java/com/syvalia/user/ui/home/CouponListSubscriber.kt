/*
 * Takes one page of coupons for ChooseCouponActivity and merges it into that activity's datas:
 * page 1 replaces the list and later pages are added to the end. It also copies the current tab
 * type into the adapter. Success and error both stop the refresh spinner and dismiss the dialog.
 */
package com.syvalia.user.ui.home

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.entity.Coupon

class CouponListSubscriber(
        private val activity: BaseActivity,
        private val showToast: Boolean,
        helper: RequestHelper,
        private val couponActivity: ChooseCouponActivity) :
        ResultDataSubscriber<ArrayList<Coupon>>(helper) {

    override fun onSuccess(msg: String?, data: ArrayList<Coupon>?) {
        // Stops the spinner before the null check, so it ends even when data is null.
        couponActivity.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_coupon).setRefreshing(false)
        data?.let { coupons ->
            if (couponActivity.page == 1)
                // For example, page 3 adds its coupons after those of pages 1 and 2, while page 1
                // clears the list first.
                couponActivity.datas.clear()
            couponActivity.datas.addAll(coupons)
            couponActivity.adapter.type = couponActivity.type
            couponActivity.adapter.notifyDataSetChanged()
        }
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Undoes the page++ from load-more so the next attempt fetches the failed page again. Page
        // 1 is left as is, so page never drops below 1.
        if (couponActivity.page > 1) couponActivity.page--
        couponActivity.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_coupon).setRefreshing(false)
        activity.dismissDialog()
    }
}
