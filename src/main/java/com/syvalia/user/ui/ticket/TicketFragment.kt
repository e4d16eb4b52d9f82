/*
 * Shows the signed-in user's order records in a pull-to-refresh list with four filter tabs. Each
 * tab sets a list type code and goes back to page 1. Pull-to-refresh also goes back to page 1,
 * while load-more moves on one page. Every load goes through getData, which hands the reply to
 * TicketFragmentDataSubscriber. That subscriber shares orders, adapter, page and lv_order with
 * this fragment: it fills the list and steps page back when a load fails.
 */
package com.syvalia.user.ui.ticket

import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.OrderRecord
import com.syvalia.user.ui.home.CityCountryPayActivity
import com.syvalia.user.ui.ticket.adapter.OrderListAdapter
import kotlinx.android.synthetic.main.fragment_ticket.*
import org.jetbrains.anko.support.v4.startActivity

class TicketFragment : BaseFragment() {
    override fun onFirstVisibleToUser() {
        lv_order.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        // Mode.Both turns on both pull-to-refresh and load-more, which drive the page counter
        // below.
        lv_order.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lv_order.setAdapter(adapter)
        // On refresh, page becomes 1, so the subscriber clears the rows before adding new ones. On
        // load-more, page is raised before the request, and the subscriber lowers it again if the
        // request fails.
        lv_order.setOnRefreshListener(object:SwipeRefreshRecyclerLayout.OnRefreshListener{
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                page++
                getData()
            }

        })

        // Each of the four tabs follows the same pattern: it checks and bolds itself, unchecks and
        // unbolds the other three, sets type 1 to 4, and shows the spinner before loading. It also
        // resets page to 1 so the previous tab's rows are cleared.
        tv_all.setOnClickListener {
            tv_all.isChecked = true
            tv_unpay.isChecked = false
            tv_wait_sure.isChecked = false
            tv_history.isChecked = false
            tv_all.typeface = Typeface.DEFAULT_BOLD
            tv_unpay.typeface = Typeface.DEFAULT
            tv_wait_sure.typeface = Typeface.DEFAULT
            tv_history.typeface = Typeface.DEFAULT
            type = 1
            page = 1
            lv_order.setRefreshing(true)
            getData()
        }
        tv_unpay.setOnClickListener {
            tv_all.isChecked = false
            tv_unpay.isChecked = true
            tv_wait_sure.isChecked = false
            tv_history.isChecked = false
            tv_unpay.typeface = Typeface.DEFAULT_BOLD
            tv_all.typeface = Typeface.DEFAULT
            tv_wait_sure.typeface = Typeface.DEFAULT
            tv_history.typeface = Typeface.DEFAULT
            type = 2
            page = 1
            lv_order.setRefreshing(true)
            getData()
        }
        tv_wait_sure.setOnClickListener {
            tv_all.isChecked = false
            tv_unpay.isChecked = false
            tv_wait_sure.isChecked = true
            tv_history.isChecked = false
            tv_all.typeface = Typeface.DEFAULT
            tv_unpay.typeface = Typeface.DEFAULT
            tv_wait_sure.typeface = Typeface.DEFAULT_BOLD
            tv_history.typeface = Typeface.DEFAULT
            type = 3
            page = 1
            lv_order.setRefreshing(true)
            getData()
        }
        tv_history.setOnClickListener {
            tv_all.isChecked = false
            tv_unpay.isChecked = false
            tv_wait_sure.isChecked = false
            tv_history.isChecked = true
            tv_all.typeface = Typeface.DEFAULT
            tv_unpay.typeface = Typeface.DEFAULT
            tv_wait_sure.typeface = Typeface.DEFAULT
            tv_history.typeface = Typeface.DEFAULT_BOLD
            type = 4
            page = 1
            lv_order.setRefreshing(true)
            getData()
        }

        // Rows with state 5 do nothing. States 1 and 2 open the pay screen, and every other state
        // opens the detail screen. realTime is true only for order type 1, so a row with state 2
        // and type 3 opens CityCountryPayActivity with realTime false.
        adapter.setOnItemClickListener { v, position ->
            if (orders[position].state == 5)
                return@setOnItemClickListener
            if (orders[position].state in 1..2) {
                startActivity<CityCountryPayActivity>("id" to orders[position].id, "realTime" to (if (orders[position].type == 1) true else false))
            } else {
                startActivity<TicketDetailActivity>("id" to orders[position].id, "realTime" to (if (orders[position].type == 1) true else false))
            }
        }

        // First load once the views are set up. If onResume also loads, getData's dispose keeps
        // only the newest request.
        getData()
    }

    /**
     * Each resume reloads page 1 from scratch, so returning from the pay or detail screen shows
     * fresh order states.
     */
    override fun onResume() {
        super.onResume()
        lv_order.setRefreshing(true)
        page = 1
        getData()
    }

    override fun contentViewId(): Int = R.layout.fragment_ticket

    /**
     * The subscriber clears and appends to this list and then notifies the adapter, which was
     * built from it.
     */
    internal val orders = ArrayList<OrderRecord>()
    internal val adapter: OrderListAdapter by lazy { OrderListAdapter(orders) }

    /**
     * Numbered from 1. It is internal so the subscriber can read it and roll it back.
     */
    internal var page = 1
    private var type = 1//列表类型（1、全部2、未支付的 3、待定金确认4、历史订单）

    private var request: TicketFragmentDataSubscriber? = null

    // A new request drops the one still running, so a late reply for an older page or tab cannot
    // overwrite the list.
    private fun getData() {
        request?.dispose()
        // The fragment is passed as the dialog host, the request helper and the list owner, with
        // toasts turned on.
        request = HttpManager.orderList(userId, type, page)
                .defaultScheduler()
                .subscribeWith(TicketFragmentDataSubscriber(this, true, this, this))
    }
}
