/*
 * Shows a paged list of hitch-ride orders from HttpManager.hitchOrderList for either the passenger
 * or the driver account, and opens the screen that matches an order's state when it is tapped.
 * initView wires the adapter and the swipe listener, then starts the first load. getData fetches
 * whatever page the shared `page` counter holds. Screens opened with startActivityForResult reload
 * the list from page 1 when they come back with RESULT_OK.
 */
package com.syvalia.user.ui.hitchride

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import cn.sinata.xldutils.R
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.parserTime
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible

import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.hitchride.adapter.HitchRideOrderAdapter

import java.util.ArrayList

import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.startActivityForResult

class MyOrdersActivity : TransparentStatusBarActivity() {
    val lvList: SwipeRefreshRecyclerLayout by lazy {
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list)
    }
    val tvEmpty: TextView by lazy {
        findViewById<TextView>(R.id.tv_empty)
    }
    val datas = arrayListOf<HitchRideOrder>()
    /**
     * The adapter is built on the same list instance, so changing datas and then calling
     * notifyDataSetChanged is enough to redraw it.
     */
    val adapter = HitchRideOrderAdapter(datas)
    /**
     * Read once per activity instance; when nothing is stored under "type", the value is 1.
     */
    private val type: Int by lazy {
        SPUtils.instance().getInt("type", 1)
    }
    private val id: Int by lazy {
        // With type 1 the list is fetched for userid; any other type uses the stored driverId. The
        // same type is also sent to the server.
        if (type == 1) {
            userid
        } else {
            SPUtils.instance().getInt("driverId")
        }
    }
    private var page = 1

    override fun initClick() {
        // i indexes datas directly. Orders whose state is not 1 to 4 do nothing when tapped.
        adapter.setOnItemClickListener { view, i ->
            when (datas[i].state) {
                1 -> {//待支付
                    startActivityForResult<HitchRidePayActivity>(1,
                            "money" to datas[i].money,
                            "id" to datas[i].id,
                            "time" to datas[i].addTime.parserTime(),
                            "tripTime" to datas[i].startTime,
                            "startName" to datas[i].startName,
                            "endName" to datas[i].endName)
                }
                2 -> {//匹配中
                    startActivityForResult<MatchActivity>(1,
                            "id" to datas[i].id,
                            "tripTime" to datas[i].startTime,
                            "startName" to datas[i].startName,
                            "endName" to datas[i].endName)
                }
                3, 4 -> {//等待中、进行中
                    startActivityForResult<HitchTripActivity>(1,
                            "myId" to datas[i].id,
                            "id" to if (type == 1) datas[i].driverOrderId else datas[i].userOrderId)
                }
            }
        }
    }


    override fun initView() {
        setTitle("待处理订单")
        tvEmpty.text = "暂无待处理订单"
        findViewById<View>(com.syvalia.user.R.id.rootFL).setBackgroundColorResource(com.syvalia.user.R.color.page_bg)
        lvList.setAdapter(adapter)
        lvList.layoutManager = LinearLayoutManager(this)
        lvList.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                // The page is raised before the request is sent. onError lowers it again, so if
                // page 3 fails the counter goes back to 2 and the next load-more asks for 3 again.
                page++
                getData()
            }

        })
        getData()
    }

    private var request: ResultDataSubscriber<ArrayList<HitchRideOrder>>? = null

    // A new request drops the one still running, so a late load-more reply cannot replace the
    // list after a refresh.
    private fun getData() {
        request?.dispose()
        request = HttpManager.hitchOrderList(id, type, page)
            .defaultScheduler()
            .subscribeWith(object : ResultDataSubscriber<ArrayList<HitchRideOrder>>(this) {
                override fun isShowToast() = true
                override fun onSuccess(msg: String?, data: ArrayList<HitchRideOrder>?) {
                    lvList.setRefreshing(false)
                    // Page 1 replaces the whole list, and later pages append to it.
                    if (page == 1) {
                        datas.clear()
                    }
                    data?.let {
                        datas.addAll(it)
                        // The check runs on the merged list, so a load-more that returns nothing
                        // leaves the earlier rows and keeps the empty text hidden.
                        if (datas.isEmpty()) {
                            tvEmpty.visible()
                        } else {
                            tvEmpty.gone()
                        }
                        adapter.notifyDataSetChanged()
                    }
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // Page 1 is never decremented, so the counter never drops below 1.
                    if (page > 1) page--
                    lvList.setRefreshing(false)
                    dismissDialog()
                }
            })
    }


    override fun setContentView(): Int {
        return com.syvalia.user.R.layout.base_recyclerview_layout
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only resultCode is checked, so an OK result from any of the three child screens triggers
        // the reload. The spinner is turned on by hand because this refresh does not come from a
        // swipe.
        if (resultCode == RESULT_OK) {
            lvList.setRefreshing(true)
            page = 1
            getData()
        }
    }
}
