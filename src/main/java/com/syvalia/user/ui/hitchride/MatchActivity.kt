/*
 * Shows the hitch-ride orders that match one trip, whose id comes from the launching intent, and
 * lets the user re-sort them, page through them, open one, or cancel the trip. getData fills the
 * shared datas list for the chosen sort and page, then tells the adapter to redraw. The activity
 * registers itself with SyvaliaApp in initView and clears that in onDestroy, so outside code can
 * call onDriverReceive while it is alive. A result of RESULT_OK, from a cancel here or from a
 * child HitchTripActivity, is passed back to the caller and closes this screen.
 */
package com.syvalia.user.ui.hitchride

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout

import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.hitchride.adapter.MatchAdapter

import kotlinx.android.synthetic.main.activity_match.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class MatchActivity : TransparentStatusBarActivity() {
    /**
     * Read once from shared preferences, defaulting to 1. The adapter field below reads it while
     * the activity is being constructed. A value of 1 selects the user endpoint, hides rb_price
     * and view, and disables item clicks.
     */
    internal val type: Int by lazy {
        SPUtils.instance().getInt("type", 1)
    }
    private val startName: String? by lazy {
        intent.getStringExtra("startName")
    }
    private val endName: String? by lazy {
        intent.getStringExtra("endName")
    }
    private val time: String? by lazy {
        intent.getStringExtra("tripTime")
    }
    /**
     * Defaults to 0 when the extra is missing. It is used as the trip id for matching, fee lookup
     * and cancel, and is compared in onDriverReceive.
     */
    internal val id: Int by lazy {
        intent.getIntExtra("id", 0)
    }
    /**
     * Sort code sent to matchTripList: 1, 2 or 3 for the three named buttons, and 4 for any other
     * checked id.
     */
    private var sort: Int = 1
    /**
     * One-based page number. It is reset to 1 on refresh or a sort change, raised on load-more,
     * and lowered again if that load fails.
     */
    internal var page = 1
    /**
     * The adapter holds this same list, so getData changes it in place and then only needs
     * notifyDataSetChanged.
     */
    internal val datas = arrayListOf<HitchRideOrder>()
    internal val adapter = MatchAdapter(datas, type)

    override fun setContentView(): Int {
        return R.layout.activity_match
    }

    override fun initClick() {
        rg_sort.setOnCheckedChangeListener { _, checkedId ->
            sort = when (checkedId) {
                R.id.rb_default -> 1
                R.id.rb_early -> 2
                R.id.rb_near -> 3
                else -> 4
            }
            // Resetting to page 1 makes getData clear the old results, so the list is rebuilt in
            // the new order.
            lv_trip.isRefreshing = true
            page = 1
            getData()
        }
        adapter.setOnItemClickListener { _, position ->
            if (type != 1)
                // Request code 1. onActivityResult ignores the code and reacts only to RESULT_OK.
                startActivityForResult<HitchTripActivity>(1, "id" to datas[position].id, "myId" to id)
        }
    }

    override fun initView() {
        // Lets onDriverReceive be reached from outside this activity; onDestroy clears it.
        SyvaliaApp.setHitchMatchActivity(this)
        title = if (type == 1) {
            rb_price.gone()
            view.gone()
            "顺路司机"
        } else "顺路乘客"
        titleBar.addRightButton("取消发布", 0, View.OnClickListener {
            // Cancelling takes two requests: this one fetches the service fee, and only the
            // dialog's onOk sends the actual cancel.
            HttpManager.cancelServiceMoney(id, type)
                    .defaultScheduler()
                    .subscribe(object : ResultDataSubscriber<Double>(this) {
                        override fun onSuccess(msg: String?, data: Double?) {
                            val dialog = TipDialog()
                            // A null or zero fee shows a plain confirmation; otherwise the fee is
                            // printed to two decimals, so 3.5 becomes 3.50.
                            if (data == null || data == 0.0) {
                                dialog.arguments = bundleOf("msg" to "是否确认取消该行程？")
                            } else {
                                val text = "当前取消订单将扣除服务费%.2f元，是否确认取消订单".format(data)
                                dialog.arguments = bundleOf("msg" to text)
                            }
                            dialog.callback = object : TipDialog.OnClickCallback {
                                override fun onOk() {
                                    HttpManager.cancelHitchRide(id, type)
                                            .defaultScheduler()
                                            .subscribe(object : ResultDataSubscriber<String>(this@MatchActivity) {
                                                override fun isShowToast() = true
                                                override fun onSuccess(msg: String?, data: String?) {
                                                    myToast("取消成功")
                                                    // RESULT_OK tells the caller the trip was cancelled
                                                    // before this screen closes.
                                                    setResult(Activity.RESULT_OK)
                                                    finish()
                                                    dismissDialog()
                                                }

                                                override fun onError(code: Int, msg: String) {
                                                    super.onError(code, msg)
                                                    dismissDialog()
                                                }
                                            })
                                }

                                override fun onCancel() {

                                }

                            }
                            dialog.show(supportFragmentManager, "cancel")
                            dismissDialog()
                        }

                        override fun isShowToast() = true

                        override fun onError(code: Int, msg: String) {
                            super.onError(code, msg)
                            dismissDialog()
                        }
                    })
        })
        tv_start.text = startName
        tv_end.text = endName
        tv_time.text = time
        lv_trip.layoutManager = LinearLayoutManager(this)
        lv_trip.adapter = adapter
        lv_trip.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                page++
                getData()
            }

        })
        getData()
    }

    // Opens the trip once a driver takes this passenger order.
    fun onDriverReceive(driverOrderId: Int, userOrderId: Int) {
        // Ignored unless type is 1 and the event is for this trip's own order id. A matching event
        // opens the driver's order and closes the match list.
        if (type == 1 && userOrderId == id) {
            startActivity<HitchTripActivity>("id" to driverOrderId, "myId" to userOrderId)
            finish()
        }
    }

    private fun getData() {
        // The current longitude and latitude are sent with each request, and type picks the
        // endpoint path: 1 uses the user list, anything else the driver list.
        HttpManager.matchTripList(id, sort, page, SyvaliaApp.lon, SyvaliaApp.lat,
                if (type == 1) "rideComment/userMatchingOrderList" else "rideComment/driverMatchingOrderList")
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<HitchRideOrder>>(this) {
                    override fun isShowToast() = true

                    override fun onSuccess(msg: String?, data: ArrayList<HitchRideOrder>?) {
                        lv_trip.isRefreshing = false
                        // Page 1 replaces the list and later pages append. For example, a refresh
                        // after three loaded pages drops them all before adding the new first
                        // page.
                        if (page == 1) datas.clear()
                        data?.let {
                            datas.addAll(data)
                            // The empty text is set only when the response is non-null and the
                            // list is still empty after merging.
                            if (datas.isEmpty()) lv_trip.setLoadMoreText(if (type == 1) "暂无顺路司机" else "暂无顺路乘客")
                        }
                        adapter.notifyDataSetChanged()
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Rolls back the failed load-more, so a failed page 3 leaves page at 2 and
                        // the next load-more asks for 3 again.
                        if (page > 1) page--
                        lv_trip.isRefreshing = false
                        dismissDialog()
                    }
                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A child trip screen finishing with RESULT_OK closes this list as well and passes the
        // result up.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no callback reaches a destroyed activity.
        SyvaliaApp.setHitchMatchActivity(null)
        super.onDestroy()
    }
}
