/*
 * Shows the user's coupons in a paged pull-to-refresh list, filtered by a top tab. The shared
 * fields type and page decide what getCouponList fetches. The tab change, pull-down refresh and
 * load-more each set them and call getData. Its callback replaces or extends datas and notifies
 * the adapter.
 */
package com.syvalia.user.ui.mine

import android.support.v7.widget.LinearLayoutManager

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout

import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Coupon
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.CouponAdapter

import kotlinx.android.synthetic.main.activity_coupon.*

/**
 * @des 优惠券
 */

class CouponActivity : TransparentStatusBarActivity() {
    override fun initClick() {
        // Choosing the rb_enable tab gives type 1, and any other tab gives 2. Resetting page to 1
        // makes the reply replace the other tab's items instead of being appended to them.
        rg_top.setOnCheckedChangeListener { group, checkedId ->
            type = if (checkedId == R.id.rb_enable) 1 else 2
            page = 1
            getData()
        }
    }

    // The adapter holds this same list, which is changed in place and then announced with
    // notifyDataSetChanged.
    val datas = ArrayList<Coupon>()
    val adapter by lazy { CouponAdapter(datas) }
    override fun initView() {
        setTitle("优惠券")
        getData()
        lv_coupon.setLayoutManager(LinearLayoutManager(this))
        lv_coupon.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lv_coupon.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                page += 1
                getData()
            }

        })
        lv_coupon.setAdapter(adapter)
    }


    private fun getData() {
        HttpManager.getCouponList(type, page, userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<Coupon>>(this) {
                    override fun onSuccess(msg: String?, data: ArrayList<Coupon>?) {
                        lv_coupon.setRefreshing(false)
                        data?.let {
                            // On page 1 the reply replaces the list. On later pages it is
                            // appended, so page 3 adds to the items of pages 1 and 2.
                            if(page == 1)datas.clear()
                            datas.addAll(data)
                            // The adapter's type is set only together with new data, so it always
                            // matches the items on screen.
                            adapter.type = type
                            adapter.notifyDataSetChanged()
                        }
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // A failed load-more rolls the page back, for example from 3 to 2, so the
                        // next load-more asks for page 3 again. Page 1 is never lowered.
                        if (page > 1) page--
                        lv_coupon.setRefreshing(false)
                        dismissDialog()
                    }

                })
    }

    //1-可用 2-不可用
    var type = 1
    var page = 1
    override fun setContentView() = R.layout.activity_coupon
}
