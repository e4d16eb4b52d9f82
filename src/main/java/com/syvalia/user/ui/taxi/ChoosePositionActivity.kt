/*
 * Lets the user pick a start or end place. With no text it lists places near SyvaliaApp.lat and
 * lon, and with text it asks for keyword tips in the chosen city. Both sources give a List<Tip>,
 * and load subscribes to it after disposing the previous subscriber, so only the latest query
 * fills tips. Tapping an entry returns its name, lat and lon with RESULT_OK and closes the screen.
 */
package com.syvalia.user.ui.taxi

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.visible
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiSearch
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.taxi.adapter.PositonAdapter
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_choose_position.*

/**
 * 选择起点/终点：附近地点和关键字提示，返回 name、lat、lon
 */
class ChoosePositionActivity : TransparentStatusBarActivity() {
    // A missing extra counts as choosing the start.
    private val isStart by lazy { intent.getBooleanExtra("isStart", true) }
    private val tips = ArrayList<Tip>()
    private val adapter by lazy { PositonAdapter(tips) }
    // The running query's subscriber, kept so that a newer query or onDestroy can cancel it.
    private var disposable: DisposableSubscriber<List<Tip>>? = null

    override fun setContentView(): Int = R.layout.activity_choose_position

    override fun initView() {
        setTitle(if (isStart) "选择起点" else "选择终点")
        tv_city.text = SyvaliaApp.chooseCityName
        et_search.hint = if (isStart) "你在哪儿上车" else "你要去哪儿"
        lv_position.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        lv_position.adapter = adapter
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank or whitespace-only text goes back to nearby places; other text is trimmed
                // and searched.
                if (s.isNullOrBlank()) nearby() else search(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        nearby()
    }

    override fun initClick() {
        adapter.setOnItemClickListener { _, i ->
            val point = tips[i].point
            // The result reuses the launching Intent, so the caller's own extras come back along
            // with name, lat and lon.
            setResult(Activity.RESULT_OK, intent.putExtra("name", tips[i].name)
                    .putExtra("lat", point.latitude)
                    .putExtra("lon", point.longitude))
            finish()
        }
    }

    /**
     * 当前位置附近的地点
     */
    private fun nearby() {
        // An empty keyword with a 2000 bound around the app's stored position; the blocking
        // searchPOI call runs on ioScheduler.
        load(false, Flowable.just(PoiSearch(this, PoiSearch.Query("", "190000", "")).apply {
            bound = PoiSearch.SearchBound(LatLonPoint(SyvaliaApp.lat, SyvaliaApp.lon), 2000)
        }).ioScheduler().flatMap {
            // A null search result becomes an empty list, which shows the empty label.
            val pois = it.searchPOI()?.pois ?: arrayListOf()
            // Results are sorted by distance, nearest first, and turned into Tips so both sources
            // share one adapter.
            Flowable.just(pois.sortedBy { poi -> poi.distance }.map { poi ->
                Tip().apply {
                    setPostion(poi.latLonPoint)
                    name = poi.title
                    address = poi.snippet
                    district = poi.adName
                }
            })
        })
    }

    /**
     * 按关键字在所选城市里提示地点
     */
    private fun search(keyword: String) {
        // Tips are limited to SyvaliaApp.chooseCityName, the same city shown in tv_city.
        load(true, Flowable.just(Inputtips(this, InputtipsQuery(keyword, SyvaliaApp.chooseCityName)))
                .ioScheduler().flatMap {
                    // requestInputtips blocks and may return null; null becomes an empty list.
                    val list = it.requestInputtips() ?: arrayListOf()
                    // 去掉没有坐标的提示（公交线路等）
                    Flowable.just(list.filter { tip -> tip.point != null })
                })
    }

    private fun load(isSearch: Boolean, f: Flowable<List<Tip>>) {
        // Cancelling the previous query stops a slow earlier result from overwriting a newer one.
        disposable?.dispose()
        val d = object : DisposableSubscriber<List<Tip>>() {
            override fun onNext(t: List<Tip>) {
                tips.clear()
                tips.addAll(t)
                // The flag tells the adapter which source produced the current list.
                adapter.isSearch(isSearch)
                if (tips.isEmpty()) tv_empty.visible() else tv_empty.gone()
            }

            override fun onError(t: Throwable?) {
                // On failure the list is cleared and the empty label shown, so old places cannot
                // be picked.
                tips.clear()
                adapter.notifyDataSetChanged()
                tv_empty.visible()
                // A ResultException shows its own message; any other error shows a generic text.
                myToast(if (t is ResultException) t.message.toString() else "搜索出错啦！")
            }

            override fun onComplete() {
            }
        }
        disposable = d
        f.defaultScheduler().subscribe(d)
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, so no callback touches the views after the screen is
        // gone.
        disposable?.dispose()
        super.onDestroy()
    }
}
