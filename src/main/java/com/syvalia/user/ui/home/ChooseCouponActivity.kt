/*
 * Lets the user pick a coupon for an amount passed in as "money". A radio group switches between
 * usable and unusable coupons, and the list loads page by page through refresh and load-more. The
 * confirm button returns the chosen coupon. CouponListSubscriber reads the public type and page
 * fields and lowers page on error, so each request uses their values at call time. The adapter's
 * index holds the selection, with -1 meaning none.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Coupon
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.CouponAdapter
import kotlinx.android.synthetic.main.activity_coupon.*

class ChooseCouponActivity : TransparentStatusBarActivity() {
    override fun setContentView(): Int {
        return R.layout.activity_coupon
    }

    val datas = arrayListOf<Coupon>()
    internal val adapter by lazy {
        // chooseable = true lets the adapter track a selected row in its index field.
        CouponAdapter(datas, chooseable = true)
    }

    private val money by lazy {
        // Falls back to 0.0 when the caller passes no amount. The value is sent with every list
        // request.
        intent.getDoubleExtra("money",0.0)
    }
    var type = 1//1可用  3不可用

    var page=1

    override fun initClick() {
        rg_top.setOnCheckedChangeListener { radioGroup, i ->
            type = if (i == R.id.rb_enable) 1 else 3
            // Only the usable tab can confirm, so the action button is hidden on the other tab.
            tv_action.visibility= (if (i==R.id.rb_enable) View.VISIBLE else View.GONE)
            // Switching tabs starts again from the first page, and the subscriber replaces the
            // list when page is 1.
            page=1
            getData()
            datas.clear()
            adapter.notifyDataSetChanged()

        }
        tv_action.setOnClickListener {
            // An index of -1 means no coupon is selected, so a toast asks the user to choose one.
            if(adapter.index==-1){
                Toast.makeText(this,"请选择优惠券",Toast.LENGTH_SHORT).show()
            }else{
                // Returns id, usableMoney as "discount" and couponName to the caller on the
                // launching intent.
                setResult(Activity.RESULT_OK,intent.putExtra("id",datas[adapter.index].id).putExtra("discount",datas[adapter.index].usableMoney).putExtra("name",datas[adapter.index].couponName))
                finish()
            }
        }
    }

    override fun initView() {
        setTitle("优惠券")
        rb_disable.text="不可用"
        // The usable tab is the starting state, matching type = 1.
        tv_action.visible()
        getData()
        lv_coupon.setLayoutManager(LinearLayoutManager(this))
        lv_coupon.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lv_coupon.setOnRefreshListener(object :SwipeRefreshRecyclerLayout.OnRefreshListener{
            override fun onRefresh() {
                // Going back to page 1 makes the subscriber replace the list instead of adding to
                // it.
                page=1
                getData()
            }

            override fun onLoadMore() {
                // Raised before the request. If the request fails, CouponListSubscriber steps it
                // back so the next load-more asks for the same page.
                page++
                getData()
            }
        })
        lv_coupon.setAdapter(adapter)
    }

    private fun getData() {
        HttpManager.getCouponList(type,page, userid,money)
                .defaultScheduler()
                .subscribe(CouponListSubscriber(this,true,this,this))
    }
}
