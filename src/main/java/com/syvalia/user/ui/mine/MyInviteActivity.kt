/*
 * Shows the current user's invite records in one list that supports both pull-to-refresh and
 * load-more. Both gestures, and the first load from initView, go through getData, which requests
 * the current page filtered by the "type" extra. The page counter and the datas list behind the
 * adapter are shared state. Refresh resets the page to 1 and load-more advances it. The success
 * callback then either replaces the rows or appends to them, depending on the page.
 */
package com.syvalia.user.ui.mine

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.InviteRecord
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.InviteAdapter

class MyInviteActivity : TransparentStatusBarActivity() {
    override fun initClick() {}

    override fun setContentView(): Int {
        return R.layout.base_recyclerview_layout
    }

    override fun initView() {
        setTitle("我的邀请")
        lvRecord.layoutManager = LinearLayoutManager(this)
        // Mode.Both turns on both the onRefresh and onLoadMore callbacks below.
        lvRecord.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lvRecord.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onLoadMore() {
                // The page is advanced before the request, and onError rolls it back, so a failed
                // load-more retries the same page next time.
                page += 1
                getData()
            }

            override fun onRefresh() {
                page = 1
                getData()
            }

        })
        // The adapter holds the datas list itself, so rows added later appear after
        // notifyDataSetChanged.
        lvRecord.adapter = adapter
        getData()
    }

    val lvRecord by lazy {
        findViewById<View>(R.id.lv_list) as SwipeRefreshRecyclerLayout
    }
    val datas: ArrayList<InviteRecord> = ArrayList()
    val adapter: InviteAdapter by lazy {
        InviteAdapter(datas)
    }
    private val type by lazy {
        // Defaults to 1 when the starting intent has no "type" extra.
        intent.getIntExtra("type", 1)
    }
    var page: Int = 1

    private fun getData() {
        defaultScheduler(HttpManager.inviteList(userid, page, type))
                .subscribe(object : ResultDataSubscriber<ArrayList<InviteRecord>>(this) {
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Only pages above the first are rolled back, so page never drops below 1.
                        if (page > 1) page--
                        lvRecord.isRefreshing = false
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(msg: String?, data: ArrayList<InviteRecord>?) {
                        lvRecord.isRefreshing = false
                        if (data != null) {
                            // Page 1 means a first load or a refresh, so old rows are dropped
                            // before the new ones are added; later pages append.
                            if (page == 1) {
                                datas.clear()
                            }
                            datas.addAll(data)
                            adapter.notifyDataSetChanged()
                            // The whole list is checked first: with no rows at all, the footer
                            // shows the empty text. Otherwise an empty page marks the end, for
                            // example page 3 returning zero rows after 40 are loaded.
                            if (datas.isEmpty()) {
                                lvRecord.setLoadMoreText("暂无数据")
                            } else if (data.isEmpty()) {
                                lvRecord.setLoadMoreText("没有更多了")
                            }
                        }
                        dismissDialog()
                    }

                })
    }
}
