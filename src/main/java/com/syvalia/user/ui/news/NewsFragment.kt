/*
 * Shows the news tab: a banner strip, attached to the adapter as a header view, sits above a paged
 * news list. refresh sets page back to 1 and sends the banner and first-page requests side by
 * side, while load-more only advances page and fetches the list. Besides items, the list response
 * carries a notice text and orderType, which drive the notice bar the same way as on the home
 * screen. Banner and list taps both open the H5 detail page built from the item id. A request code
 * 1 result handed back from the host activity reloads everything.
 */
package com.syvalia.user.ui.news

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.Apis
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.NewsBanner
import com.syvalia.user.network.entity.NewsHome
import com.syvalia.user.network.entity.NewsItem
import com.syvalia.user.ui.H5Activity
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.news.adapter.NewsAdapter
import kotlinx.android.synthetic.main.fragment_news.*
import kotlinx.android.synthetic.main.header_news_banner.view.*
import kotlinx.android.synthetic.main.item_news_banner.view.*
import org.jetbrains.anko.support.v4.startActivity

/**
 * 资讯：推荐banner + 分页资讯列表
 */
class NewsFragment : BaseFragment() {
    private val items = ArrayList<NewsItem>()
    private val adapter by lazy { NewsAdapter(items) }
    /**
     * Inflated lazily against the inner recycler without attaching, since setHeaderView places it.
     */
    private val header by lazy { layoutInflater.inflate(R.layout.header_news_banner, lv_news.mRecyclerView, false) }
    private var page = 1
    /**
     * orderType from the last list response; 1 sends a notice tap to tab 2, anything else opens
     * MyTripActivity.
     */
    private var msgType = 0

    override fun contentViewId(): Int = R.layout.fragment_news

    override fun onFirstVisibleToUser() {
        lv_news.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        lv_news.setMode(SwipeRefreshRecyclerLayout.Mode.Both)
        lv_news.setAdapter(adapter)
        adapter.setHeaderView(header)
        lv_news.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
            }

            override fun onLoadMore() {
                page++
                getList()
            }
        })
        adapter.setOnItemClickListener { _, i -> openDetail(items[i].title, items[i].id) }
        fl_msg.setOnClickListener {
            if (msgType == 1) SyvaliaApp.mainActivity?.switchTab(2) else startActivity<MyTripActivity>()
        }
        // The first load goes through refresh, so banner and list arrive together.
        refresh()
    }

    fun refresh() {
        // Returns early before the view exists, since the banner and list callbacks use the
        // synthetic views.
        if (view == null) return
        page = 1
        getBanner()
        getList()
    }

    private fun openDetail(title: String, id: Int) {
        // The detail URL is Apis.NEWS_DETAIL with the item id appended.
        startActivity<H5Activity>("title" to title, "url" to Apis.NEWS_DETAIL + id)
    }

    private fun getBanner() {
        HttpManager.newsBanner(SyvaliaApp.cityId, userId).defaultScheduler().subscribe(object : ResultDataSubscriber<ArrayList<NewsBanner>>(this) {
            override fun isShowToast(): Boolean = false

            override fun onSuccess(msg: String?, data: ArrayList<NewsBanner>?) {
                // A response that arrives after the view is destroyed is dropped.
                if (view == null) return
                val ll = header.ll_banner
                // Old banners are removed first, so a refresh replaces the strip instead of adding
                // to it.
                ll.removeAllViews()
                // A null list adds no children, so the header is hidden by the check below.
                data?.forEach { banner ->
                    val v = layoutInflater.inflate(R.layout.item_news_banner, ll, false)
                    v.iv_banner.setImageURI(banner.img)
                    v.tv_title.text = banner.title
                    v.setOnClickListener { openDetail(banner.title, banner.id) }
                    ll.addView(v)
                }
                // With no banners the whole header is hidden.
                if (ll.childCount == 0) header.gone() else header.visible()
            }
        })
    }

    private fun getList() {
        // p keeps the page this request was made for, so the callbacks use it even if page changes
        // before the response.
        val p = page
        HttpManager.newsList(SyvaliaApp.cityId, p, userId).defaultScheduler().subscribe(object : ResultDataSubscriber<NewsHome>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: NewsHome?) {
                dismissDialog()
                if (view == null) return
                lv_news.setRefreshing(false)
                if (data != null) {
                    // Page 1 replaces the list; later pages append.
                    if (p == 1) items.clear()
                    items.addAll(data.fdb)
                    // Example: p 3 returns no items, so page goes back to 2 and the next load-more
                    // asks for page 3 again.
                    if (data.fdb.isEmpty() && p > 1) page--
                    adapter.notifyDataSetChanged()
                    // An empty list shows "暂无资讯", an empty later page shows "没有更多了", otherwise the
                    // footer text is cleared.
                    lv_news.setLoadMoreText(if (items.isEmpty()) "暂无资讯" else if (data.fdb.isEmpty()) "没有更多了" else "")
                    // The notice is refreshed with each list page, not only with page 1.
                    msgType = data.orderType
                    if (data.msg.isEmpty()) {
                        fl_msg.gone()
                    } else {
                        tv_notice.text = data.msg
                        fl_msg.visible()
                    }
                }
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
                // Only a failed later page rolls page back; a failed page 1 leaves it at 1.
                if (p > 1) page--
                if (view != null) lv_news.setRefreshing(false)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the city picker, so a new city reloads the banner and list.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }
}
