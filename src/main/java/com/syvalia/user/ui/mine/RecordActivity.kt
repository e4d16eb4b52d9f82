/*
 * Shows the user's wallet records as a paged list with pull-to-refresh and load-more. Both
 * gestures only set page and call getData, which fetches that page. On page 1 it replaces the
 * list, and on later pages it appends, then notifies the adapter that shares datas. A failed
 * load-more steps page back, so the same page is requested again next time.
 */
package com.syvalia.user.ui.mine

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.WalletRecord
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.WalletAdapter

class RecordActivity : TransparentStatusBarActivity(){


    override fun setContentView(): Int {
        return R.layout.base_recyclerview_layout
    }

    override fun initClick() {


    }

    private val lvRecord:SwipeRefreshRecyclerLayout by lazy { findViewById<View>(R.id.lv_list) as SwipeRefreshRecyclerLayout }
    /**
     * The backing list is shared with the adapter; only getData changes it, and
     * notifyDataSetChanged must follow each change.
     */
    private val datas = ArrayList<WalletRecord>()
    private val adapter:WalletAdapter by lazy { WalletAdapter(datas) }
    /**
     * This is the 1-based page of the latest request; onLoadMore raises it before fetching.
     */
    var page = 1

    override fun initView() {
        setTitle("消费记录")
        lvRecord.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lvRecord.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                getData()
            }

            override fun onLoadMore() {
                page++
                getData()
            }

        })
        lvRecord.setLayoutManager(LinearLayoutManager(this))
        lvRecord.setAdapter(adapter)
        // Initial load, for page 1.
        getData()
    }
    private fun getData(){
        HttpManager.walletRecord(page,userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<WalletRecord>>(this){
                    override fun onSuccess(msg: String?, data: ArrayList<WalletRecord>?) {
                        // The spinner stops for both refresh and load-more; null data leaves the
                        // list unchanged.
                        lvRecord.setRefreshing(false)
                        data?.let{
                            // Page 1 replaces the list, so a refresh drops the rows from older
                            // pages.
                            if (page==1){
                                datas.clear()
                            }
                            datas.addAll(it)
                            adapter.notifyDataSetChanged()
                            // An empty list overall shows the no-data text. An empty later page
                            // shows the no-more text, e.g. page 3 returning [] with 40 rows
                            // already kept.
                            if (datas.isEmpty()){
                                lvRecord.setLoadMoreText("暂无数据")
                            }else if(data.isEmpty()){
                                lvRecord.setLoadMoreText("没有更多了")
                            }
                        }
                        dismissDialog()

                    }

                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // This undoes the increment from onLoadMore so a retry asks for the same
                        // page; page never drops below 1.
                        if (page > 1) page--
                        lvRecord.setRefreshing(false)
                        dismissDialog()
                    }
                })
    }
}
