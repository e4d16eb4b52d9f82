/*
 * Handles the brand-list response for ChooseBrandActivity by rebuilding that activity's datas list
 * in the order of its index letters, then refreshing its adapter. It writes straight into the
 * activity's fields. On both success and error it dismisses the loading dialog.
 */
package com.syvalia.user.ui.home

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.entity.Brand

class BrandListSubscriber(
        private val activity: BaseActivity,
        private val showToast: Boolean,
        helper: RequestHelper,
        private val brandActivity: ChooseBrandActivity) :
        ResultDataSubscriber<java.util.ArrayList<Brand>>(helper) {

    override fun onSuccess(msg: String?, data: java.util.ArrayList<Brand>?) {
        data?.let { brands ->
            brandActivity.datas.clear()
            if (brands.isNotEmpty()) {
                // The outer loop runs over the letters and the inner loop over the brands, so
                // brands are grouped A to Z and keep server order within a letter. For example,
                // initials B, A, B become A, B, B. A brand whose initial is not in index is left
                // out.
                brandActivity.index.forEach { s ->
                    brands.forEach { brand ->
                        if (s == brand.initial) {
                            brandActivity.datas.add(brand)
                        }
                    }
                }
            } else {
                // An empty list leaves datas cleared and shows a no-data text on the list footer.
                brandActivity.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_bran).setLoadMoreText("暂无数据")
            }
            brandActivity.adapter.notifyDataSetChanged()
        }
        // Runs even when data is null, so the dialog never stays open after a reply.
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
