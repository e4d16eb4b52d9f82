/*
 * Shows the user's taxi orders as a paged pull-to-refresh list and opens a screen for the order
 * that is tapped. onFirstVisibleToUser sets up the list, its refresh and load-more callbacks and
 * the click handler. onResume and both callbacks set page and then call getData, which requests
 * that page and passes the result to TaxiOrdersSubscriber. The subscriber reads and writes page,
 * orders, adapter and lvOrder directly.
 */
package com.syvalia.user.ui.taxi

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.ui.taxi.adapter.TaxiOrdersAdapter
import org.jetbrains.anko.startActivity

class TaxiOrderFragment : BaseFragment() {

    override fun contentViewId() = R.layout.base_recyclerview_layout

    /**
     * Looked up lazily on first use, which must come after the fragment's view exists, since
     * casting a null view throws.
     */
    internal val lvOrder by lazy {
        view?.findViewById<View>(R.id.lv_list) as SwipeRefreshRecyclerLayout
    }

    /**
     * The adapter holds this same list, so when the subscriber changes it and notifies the
     * adapter, the rows update.
     */
    internal val orders = ArrayList<TaxiOrder>()

    internal val adapter by lazy {
        TaxiOrdersAdapter(orders)
    }

    internal var page = 1

    override fun onFirstVisibleToUser() {
        lvOrder.run {
            setLayoutManager(LinearLayoutManager(activity))
            setMode(SwipeRefreshRecyclerLayout.Mode.Both)
            setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
                override fun onRefresh() {
                    page = 1
                    getData()
                }

                override fun onLoadMore() {
                    // The page is advanced before the request, and TaxiOrdersSubscriber.onError
                    // moves it back if the request fails.
                    page++
                    getData()
                }

            })
            setAdapter(this@TaxiOrderFragment.adapter)
        }

        // States 2 through 5 open TripActivity; any other state opens OrderDetailActivity, except
        // state 6 with driverId 0, which only shows a toast. For example, state 3 opens the trip
        // screen and state 1 opens the detail screen.
        adapter.setOnItemClickListener { _, position ->
            if (orders[position].state < 2 || orders[position].state > 5) {
                if (orders[position].state == 6 && orders[position].driverId == 0) {
                    myToast("该订单无司机接单")
                } else {
                    activity?.startActivity<OrderDetailActivity>("id" to orders[position].id)

                }

            } else {
                activity?.startActivity<TripActivity>("id" to orders[position].id)

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the fragment reloads from the first page, replacing any extra pages
        // already loaded.
        page = 1
        getData()
    }

    private fun getData() {
        HttpManager.taxiOrders(userId, page)
                .defaultScheduler()
                .subscribe(TaxiOrdersSubscriber(this, true, this, this))
    }

}
