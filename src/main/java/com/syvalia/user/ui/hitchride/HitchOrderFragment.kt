/*
 * Shows the current user's hitch-ride orders as a paged list in a swipe-refresh recycler, and
 * opens a different screen for each order state when an item is tapped. onFirstVisibleToUser sets
 * up the layout manager, the refresh and load-more listener, the adapter and the click handler.
 * onResume resets to page 1 and reloads, so the list also refreshes when a launched activity
 * returns. getData requests the page held in the shared page field: page 1 replaces datas, later
 * pages are appended, and a failure steps page back.
 */
package com.syvalia.user.ui.hitchride

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.parserTime
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.hitchride.adapter.HitchRideOrderAdapter
import org.jetbrains.anko.support.v4.startActivityForResult

class HitchOrderFragment : BaseFragment() {

    /**
     * Looked up on first access, so it only works once the fragment's view exists; a null view
     * makes the cast throw.
     */
    private val lvOrder: SwipeRefreshRecyclerLayout by lazy {
        view?.findViewById<View>(R.id.lv_list) as SwipeRefreshRecyclerLayout
    }
    /**
     * The adapter holds this same list and the click handler indexes it by position, so it is only
     * changed in place.
     */
    val datas = ArrayList<HitchRideOrder>()
    private val adapter by lazy { HitchRideOrderAdapter(datas, true) }
    /**
     * One-based page number, shared between the listeners and getData.
     */
    var page = 1

    override fun contentViewId(): Int {
        return R.layout.base_recyclerview_layout

    }

    override fun onFirstVisibleToUser() {
        lvOrder.setLayoutManager(LinearLayoutManager(activity))
        lvOrder.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                // Going back to page 1 makes onSuccess clear the old rows instead of appending to
                // them.
                page = 1
                getData()
            }

            override fun onLoadMore() {
                // Incremented before the request, and onError undoes it if the request fails.
                page++
                getData()
            }
        })
        lvOrder.setAdapter(adapter)
        adapter.setOnItemClickListener { _, pos ->
            val type = datas[pos].type
            // Saves the tapped order's type under "type" before any screen opens.
            SPUtils.instance().put("type", type).apply()
            // States that are not listed here do nothing on tap.
            when (datas[pos].state) {
                1 -> startActivityForResult<HitchRidePayActivity>(1, "money" to datas[pos].money, "id" to datas[pos].userOrderId
                        , "time" to datas[pos].addTime.parserTime(), "tripTime" to datas[pos].startTime, "startName" to datas[pos].startName, "endName" to datas[pos].endName)
                // Sends userOrderId when type is 1 and driverOrderId otherwise.
                2 -> startActivityForResult<MatchActivity>(1,
                        "id" to if (type == 1) datas[pos].userOrderId
                        else datas[pos].driverOrderId,
                        "tripTime" to datas[pos].startTime, "startName" to datas[pos].startName, "endName" to datas[pos].endName)
                // Picks the ids the opposite way to state 2: driverOrderId when type is 1.
                5 -> startActivityForResult<HitchRideOrderDetailActivity>(1, "id" to if (type == 1) {
                    datas[pos].driverOrderId
                } else {
                    datas[pos].userOrderId
                }, "userOrderId" to datas[pos].userOrderId
                        , "goHomePage" to false)
                6 -> {
                    val id = if (type == 1) datas[pos].driverOrderId else datas[pos].userOrderId
                    // An id of 0 shows a toast instead of opening the detail screen.
                    if (id == 0) {
                        myToast("该订单无法查看详情")
                    } else {
                        startActivityForResult<HitchRideOrderDetailActivity>(1, "id" to id, "userOrderId" to datas[pos].userOrderId
                                , "goHomePage" to false)
                    }

                }
                // Passes both ids, with myId and id swapped according to type.
                3, 4 -> startActivityForResult<HitchTripActivity>(1, "myId" to if (type == 1) datas[pos].userOrderId else datas[pos].driverOrderId, "id" to if (type == 1) datas[pos].driverOrderId else datas[pos].userOrderId,
                        "goHomePage" to false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the refresh indicator while page 1 loads.
        lvOrder.setRefreshing(true)
        page = 1
        getData()
    }

    private fun getData() {
        HttpManager.hitchOrderList(getUserId(), 3, page).defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<HitchRideOrder>>(this) {
                    override fun onSuccess(msg: String?, data: ArrayList<HitchRideOrder>?) {
                        this@HitchOrderFragment.dismissDialog()
                        lvOrder.setRefreshing(false)
                        if (data != null) {
                            // A first-page result replaces the list, and any later page is
                            // appended to it.
                            if (page == 1) {
                                datas.clear()
                            }
                            datas.addAll(data)
                            adapter.notifyDataSetChanged()
                            // The empty text is set only when the merged list has no rows at all.
                            if (datas.isEmpty()) {
                                lvOrder.setLoadMoreText("暂无数据")
                            }
                        }
                    }

                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        this@HitchOrderFragment.dismissDialog()
                        super.onError(code, msg)
                        // Undoes the load-more increment so the next attempt asks for the same
                        // page, and never goes below 1.
                        if (page > 1) page--
                        lvOrder.setRefreshing(false)
                    }
                })
    }

}
