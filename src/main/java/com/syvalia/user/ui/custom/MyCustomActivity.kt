/*
 * Shows the user's custom orders as a paged list with pull-to-refresh and load-more. Every fetch
 * goes through getData, which requests the current page for userid. Refresh resets page to 1 and
 * load-more raises it before calling getData. Results for page 1 replace the rows in datas and
 * later pages append to them. The adapter is built from datas and is told to redraw after each
 * change.
 */
package com.syvalia.user.ui.custom

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CustomOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.custom.adapter.CustomOrderAdapter
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.startActivity

/**
 * 我的定制
 */
class MyCustomActivity:TransparentStatusBarActivity() {
    val lvOrder:SwipeRefreshRecyclerLayout by lazy { findViewById(R.id.lv_list) as SwipeRefreshRecyclerLayout }
    // 数据
    val datas = ArrayList<CustomOrder>()
    // 订单适配器
    val adapter by lazy {
        CustomOrderAdapter(datas)
    }
    // 页码
    var page = 1
    override fun setContentView(): Int = R.layout.base_recyclerview_layout

    override fun initClick() {
        // Tapping an order reopens MakeCustomActivity with that order's id under the key "id".
        adapter.setOnItemClickListener { _, i ->
            // 点击订单
            startActivity<MakeCustomActivity>("id" to datas[i].id)
        }
    }

    override fun initView() {
        setTitle("我的定制")
        // 背景
        (findViewById(R.id.rootFL) as View).setBackgroundColorResource(R.color.page_bg )
        lvOrder.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false ))
        lvOrder.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                // Load-more asks for the page after the last one requested, so the pages go 1,
                // then 2, then 3.
                page++
                getData()
            }
        })
        // 订单列表
        lvOrder.setAdapter(adapter)
        getData()
    }

    private fun getData(){
        HttpManager.customOrders(page, userid).defaultScheduler().subscribe(object :ResultDataSubscriber<ArrayList<CustomOrder>>(this){
            override fun onSuccess(msg: String?, data: ArrayList<CustomOrder>?) {
                // The spinner stops whether or not any rows came back.
                lvOrder.setRefreshing(false)
                // A null body leaves the current rows as they are.
                if (data!=null){
                    // On page 1 the old rows are cleared first so a refresh replaces the list.
                    // From page 2 on, new rows are appended.
                    if (page ==1)
                        datas.clear()
                    datas.addAll(data)
                    adapter.notifyDataSetChanged()
                }
                dismissDialog()
            }

            override fun isShowToast(): Boolean = true
            override fun onError(code: Int, msg: String) {
                // The base error handling runs first, then the spinner and dialog are dismissed as
                // on success.
                super.onError(code, msg)
                lvOrder.setRefreshing(false)
                dismissDialog()
            }
        })
    }
}
