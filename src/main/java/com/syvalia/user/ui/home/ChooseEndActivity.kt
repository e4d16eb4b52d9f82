/*
 * Lets the user pick a destination site and returns it to the caller. The site can come from the
 * common and hot lists loaded on start or from a keyword search. The two lists are built by hand
 * inside sv_site, while search results go to lv_position, and the screen toggles between the two.
 * Every pick goes through choose, which sets the result extras and finishes.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CityCountryHome
import com.syvalia.user.network.entity.Position
import com.syvalia.user.network.entity.SearchEndData
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.SearchPositionAdapter
import kotlinx.android.synthetic.main.activity_choose_end.*
import kotlinx.android.synthetic.main.item_search_positon.view.*

/**
 * 选择终点：常用站点、热门站点和按名称搜索站点，返回 name、lat、lon、cityId、id
 */
class ChooseEndActivity : TransparentStatusBarActivity() {
    private val cityId by lazy { SyvaliaApp.cityId }
    // strings holds only the names the adapter shows and must stay index-aligned with positions,
    // since a row click at i picks positions[i].
    private val strings = ArrayList<String>()
    private val adapter by lazy { SearchPositionAdapter(strings) }
    private val positions = arrayListOf<Position>()

    override fun setContentView(): Int = R.layout.activity_choose_end

    override fun initView() {
        setTitle("选择终点")
        lv_position.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_position.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        lv_position.setAdapter(adapter)
        et_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs after search.
            false
        }
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 清空搜索内容时回到常用、热门站点
                if (s.isNullOrEmpty()) {
                    lv_position.gone()
                    sv_site.visible()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The site lists load once, when the view is set up.
        getSites()
    }

    override fun initClick() {
        tv_search.setOnClickListener { search() }
        adapter.setOnItemClickListener { _, i -> choose(positions[i]) }
    }

    private fun choose(p: Position) {
        // The extras go onto this screen's own launch intent, which is returned as the result.
        setResult(Activity.RESULT_OK, intent.putExtra("name", p.name)
                .putExtra("lat", p.lat)
                .putExtra("lon", p.lon)
                .putExtra("cityId", if (p.cityId != 0) p.cityId else cityId)
                .putExtra("id", p.id))
        finish()
    }

    private fun getSites() {
        HttpManager.hotSite(cityId, userid).defaultScheduler().subscribe(object : ResultDataSubscriber<SearchEndData>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: SearchEndData?) {
                dismissDialog()
                // Null data yields empty lists, which hides both section titles.
                fillSites(ll_common, tv_common, data?.cy ?: emptyList())
                fillSites(ll_hot, tv_hot, data?.rm ?: emptyList())
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    private fun fillSites(container: LinearLayout, title: TextView, list: List<Position>) {
        // Old rows are removed first so that reloading doesn't duplicate them.
        container.removeAllViews()
        list.forEach { p ->
            val v = layoutInflater.inflate(R.layout.item_search_positon, container, false)
            v.tv_name.text = p.name
            v.setOnClickListener { choose(p) }
            container.addView(v)
        }
        // A section title is shown only when it has at least one site.
        if (list.isEmpty()) title.gone() else title.visible()
    }

    private fun search() {
        val keyword = et_search.text.toString().trim()
        // Blank or whitespace-only input is rejected before any request is made.
        if (keyword.isEmpty()) {
            myToast("请输入搜索内容")
            return
        }
        showDialog("查询中...")
        HttpManager.getPointByAddress(cityId, keyword).defaultScheduler().subscribe(object : ResultDataSubscriber<CityCountryHome>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: CityCountryHome?) {
                dismissDialog()
                // Both lists are cleared together and refilled in the same order to keep them
                // aligned; null data leaves an empty result list with the no-result text.
                positions.clear()
                strings.clear()
                if (data != null) {
                    positions.addAll(data.list)
                    strings.addAll(positions.map { it.name })
                }
                lv_position.setLoadMoreText(if (strings.isEmpty()) "没有搜索到相关站点" else "")
                adapter.notifyDataSetChanged()
                // Results replace the site lists until the search box is emptied again.
                sv_site.gone()
                lv_position.visible()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }
}
