/*
 * Shows the user's messages as a paged list with pull-to-refresh and load-more. Refresh and
 * load-more both change the shared page counter and call getData. getData replaces the list on
 * page 1 and appends otherwise, and it steps page back after an empty page or a failed later page,
 * so the next load-more asks for that page again. Tapping an unread message sends a read request;
 * on success the entry is replaced with a copy that has isRead set to 1.
 */
package com.syvalia.user.ui.mine

import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonNull
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Msg
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.MsgAdapter
import kotlinx.android.synthetic.main.base_recyclerview_layout.*

/**
 * 我的消息
 */
class MsgActivity : TransparentStatusBarActivity() {
    private val msgs = ArrayList<Msg>()
    // The adapter wraps msgs itself, so changing the list and calling notifyDataSetChanged is
    // enough to redraw.
    private val adapter by lazy { MsgAdapter(msgs) }
    private var page = 1

    override fun setContentView(): Int = R.layout.base_recyclerview_layout

    override fun initView() {
        setTitle("我的消息")
        lv_list.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        lv_list.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lv_list.setAdapter(adapter)
        lv_list.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                // Page 1 makes the success handler clear the old list before adding.
                page = 1
                getData()
            }

            override fun onLoadMore() {
                page++
                getData()
            }
        })
        // The spinner is shown by hand for the first load, which is not started by a pull.
        lv_list.setRefreshing(true)
        getData()
    }

    override fun initClick() {
        // Only entries with isRead 0 send a request; tapping a read message does nothing.
        adapter.setOnItemClickListener { _, i ->
            if (msgs[i].isRead == 0) read(msgs[i])
        }
    }

    private fun getData() {
        HttpManager.msgList(userid, page).defaultScheduler().subscribe(object : ResultDataSubscriber<ArrayList<Msg>>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: ArrayList<Msg>?) {
                lv_list.setRefreshing(false)
                if (data != null) {
                    // Example: page 3 comes back empty, so page returns to 2 and the next
                    // load-more asks for page 3 again.
                    if (page == 1) msgs.clear()
                    if (data.isEmpty() && page > 1) page--
                    msgs.addAll(data)
                    adapter.notifyDataSetChanged()
                    // An empty list shows "暂无消息", an empty page shows "没有更多了", and a page with
                    // data clears the footer text.
                    lv_list.setLoadMoreText(if (msgs.isEmpty()) "暂无消息" else if (data.isEmpty()) "没有更多了" else "")
                }
                dismissDialog()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // A failed later page is rolled back; a failed page 1 keeps page at 1.
                if (page > 1) page--
                lv_list.setRefreshing(false)
                dismissDialog()
            }
        })
    }

    private fun read(item: Msg) {
        HttpManager.msgRead(item.id).defaultScheduler().subscribe(object : ResultDataSubscriber<JsonNull>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: JsonNull?) {
                // The index is looked up after the response because a refresh may have replaced
                // the list; if the item is gone, indexOf gives -1 and nothing changes.
                val index = msgs.indexOf(item)
                if (index >= 0) {
                    // copy makes a new entry with isRead 1, so a second tap on it sends no
                    // request.
                    msgs[index] = item.copy(isRead = 1)
                    adapter.notifyDataSetChanged()
                }
                dismissDialog()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }
}
