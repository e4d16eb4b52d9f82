/*
 * Lets the user pick a starting place and returns it to the caller as lat, lon and name extras. On
 * start, getPoi runs an AMap POI search around SyvaliaApp's stored position and fills list, and
 * strings mirrors list's names for SearchPositionAdapter. Typing two or more characters calls
 * search, which runs AMap input tips on an IO thread and refills strings from mTips. Dropping back
 * below two characters rebuilds strings from list. The item click listener uses the same
 * two-character rule to decide whether a row index points into list or mTips, so strings must be
 * built in the same order as whichever source is active.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.sysErr
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.utils.myToast
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CityCountryHome
import com.syvalia.user.network.entity.Position
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.SearchPositionAdapter
import com.syvalia.user.ui.realtime.ChooseRealLineActivity
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_choose_origin.*
import kotlinx.android.synthetic.main.header_origin_position.view.*
import kotlinx.android.synthetic.main.item_search_positon.view.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class ChooseOriginActivity : TransparentStatusBarActivity() {

    /**
     * Inflated with lv_position as parent but not attached; initView hands it to the adapter as
     * its header view.
     */
    internal val header by lazy { layoutInflater.inflate(R.layout.header_origin_position, lv_position, false) }
    /**
     * Holds the current nearby-place request so that a new getPoi call or onDestroy can cancel it
     * before its reply arrives.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null
    /**
     * Rows shown by the adapter, rebuilt from list or mTips so that adapter index i lines up with
     * index i of the active source.
     */
    internal val strings = arrayListOf<String>()
    internal val adapter by lazy { SearchPositionAdapter(strings) }
    internal val list = arrayListOf<Position>()
    /**
     * Read once from the launching intent on first use; false when the extra is absent.
     */
    internal val realTime by lazy { intent.getBooleanExtra("realTime", false) }

    override fun initClick() {
        // Request code 1 is sent, but onActivityResult does not check it.
        tv_city.setOnClickListener { startActivityForResult<OpenCityActivity>(1) }
        tv_back.setOnClickListener { finish() }

        adapter.setOnItemClickListener { view: View?, i: Int ->
            // Below two characters the list shows the nearby places, otherwise the search tips
            if ((et_search.text?.length ?: 0) < 2)
                // The launching intent is reused as the result, so any extras it arrived with go
                // back to the caller along with lat, lon and name.
                setResult(Activity.RESULT_OK, intent.putExtra("lat", list[i].lat)
                        .putExtra("lon", list[i].lon).putExtra("name", list[i].name))
            else
                setResult(Activity.RESULT_OK, intent.putExtra("lat", mTips[i].point.latitude)
                        .putExtra("lon", mTips[i].point.longitude).putExtra("name", mTips[i].name))
            // Finishing right after setResult delivers the chosen place to the caller's
            // onActivityResult.
            finish()
        }
        iv_clear.setOnClickListener {
            // Setting empty text fires afterTextChanged with length 0, which takes the else branch
            // and brings back the nearby places.
            et_search.setText("")
        }
    }

    override fun initView() {
        titleBar.gone()
        tv_city.text = SyvaliaApp.chooseCityName
        lv_position.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_position.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        lv_position.setAdapter(adapter)
        // getPoi returns at once if either stored coordinate is null, and list then stays empty.
        getPoi(SyvaliaApp.lat, SyvaliaApp.lon)
        adapter.setHeaderView(header)
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, "a" (length 1) takes the else branch and shows nearby places, while
                // "ab" (length 2) starts a tips search.
                if (s != null && s.length >= 2) {
                    tv_title.gone()
                    search(s.toString())
                    iv_clear.visible()
                    // The header's content is shown only while search results are displayed and is
                    // hidden again in the else branch.
                    header.cl_content.visible()
                } else {
                    // Rebuilds the display strings from list, which getPoi filled, so clearing the
                    // text shows the nearby places again; a tips reply still on its way is dropped.
                    disposable?.dispose()
                    strings.clear()
                    strings.addAll(list.map { it.name })
                    adapter.notifyDataSetChanged()
                    tv_title.visible()
                    iv_clear.gone()
                    tv_empty.gone()
                    header.cl_content.gone()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }


    /**
     * @param keyword   查询关键字
     */
    private fun searchPosition(keyword: String) {
        HttpManager.cityCountryHome(SyvaliaApp.cityId, SyvaliaApp.lon, SyvaliaApp.lat, 2, keyword)
                .defaultScheduler().subscribe(object : ResultDataSubscriber<Any>(this) {
                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(msg: String?, data: Any?) {
                        data as CityCountryHome?
                        if (data != null) {
                            header.ll_position.removeAllViews()
                            data.list.forEach { position ->
                                val v = layoutInflater.inflate(R.layout.item_search_positon, null)
                                v.tv_name.text = position.name
                                v.setOnClickListener {
                                    if (realTime)
                                        startActivity<ChooseRealLineActivity>("sitId" to position.id)
                                    else
                                        startActivity<ChooseEndStationActivity>("sitId" to position.id)
                                }
                                header.ll_position.addView(v)
                            }
                        }
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
    }

    private var disposable: DisposableSubscriber<List<Tip>>? = null

    /**
     * Looks up AMap input tips for keyword and, on the main thread, replaces mTips and strings
     * with the tips that have usable coordinates.
     */
    private fun search(keyword: String) {
        // Cancelling the previous subscriber means a slow reply for an older keyword cannot
        // overwrite the rows for the newer one.
        disposable?.apply {
            if (!isDisposed)
                dispose()
        }

        // Tips are limited to the city shown in tv_city, which onActivityResult refreshes after a
        // city is chosen.
        val cityName = tv_city.text.toString()
        val inputQuery = InputtipsQuery(keyword, cityName)
        val inputTip = Inputtips(this, inputQuery)

        disposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onComplete() {
            }

            override fun onNext(t: List<Tip>?) {
                sysErr("------t-->$t")
                mTips.clear()
                if (t != null)
                    // Tips without a point, or with a point at exactly 0.0/0.0, are dropped. For
                    // example, a tip at latitude 0.0 and longitude 116.4 is kept, because only one
                    // coordinate must be non-zero.
                    mTips.addAll(t.filter { it.point != null && (it.point.latitude != 0.0 || it.point.longitude != 0.0) })
                strings.clear()
                // Each row shows the name followed by the district in full-width parentheses.
                strings.addAll(mTips.map { "${it.name}（${it.district}）" })
                if (strings.isEmpty()) {
                    tv_empty.visible()
                } else {
                    tv_empty.gone()
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                if (t is ResultException) {
                    toast(t.message.toString())
                } else
                    toast("搜索出错啦！")
            }
        }
        // requestInputtips blocks, so it runs on the IO scheduler. Any exception it throws becomes
        // null and then a ResultException, whose message onError shows as a toast.
        Flowable.just(inputTip)
                .ioScheduler()
                .flatMap {
                    sysErr("----------inputtips----------")
                    val list = try {
                        it.requestInputtips()
                    } catch (e: Exception) {
                        null
                    }
                    sysErr("----list--->$list")
                    if (list == null) {
                        Flowable.error<List<Tip>>(ResultException("没有搜索到相关数据"))
                    } else
                        Flowable.just(list)
                }
                .defaultScheduler()
                .subscribe(disposable as DisposableSubscriber<List<Tip>>)
    }

    internal val mTips = arrayListOf<Tip>()

    /**
     * Searches AMap POIs within 10 km of lat/lng and appends them to list, nearest first, then
     * shows their names. Errors, whether thrown or a null result, end in a generic toast from
     * onError.
     */
    fun getPoi(lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        poiSearchDisposable?.apply {
            if (!isDisposed)
                dispose()
        }
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onComplete() {
            }

            // Delivered on the main thread (defaultScheduler below)
            override fun onNext(t: PoiResult?) {
                mTips.clear()
                if (t != null) {
                    if (t.pois.size > 1) {
                        // Sorting by distance puts the nearest place first. For example, POIs at
                        // 300 m and 120 m end up ordered 120 m, then 300 m.
                        t.pois.sortBy { it.distance }
                    }
                    if (t.pois.isNotEmpty()) {
                        // list and strings are appended to here, not cleared, so strings stays
                        // index-aligned with list only while both start out empty.
                        list.addAll(t.pois.map {
                            Position().apply {
                                this.lat = it.latLonPoint.latitude
                                this.lon = it.latLonPoint.longitude
                                name = it.title
                            }
                        })
                        strings.addAll(list.map { it.name })
                        runOnUiThread { adapter.notifyDataSetChanged() }
                    } else {
                        myToast("没有附近地点")
                    }
                } else
                    myToast("没有附近地点")
            }

            override fun onError(t: Throwable?) {
                Toast.makeText(this@ChooseOriginActivity, "地址搜索失败", Toast.LENGTH_SHORT).show()
            }
        }

        val query = PoiSearch.Query("", "190000", "")
        val search = PoiSearch(this, query)
        // The search bound is a circle around the given point, and its radius of 10000 is in
        // metres.
        search.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 10000)
        Flowable.just(search)
                .ioScheduler()
                .flatMap {
                    try {
                        val result = search.searchPOI()
                        // A null result is turned into an error, so onNext only ever sees results
                        // that searchPOI actually returned.
                        if (result == null)
                            Flowable.error<PoiResult>(ResultException(""))
                        else
                            Flowable.just(result)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Flowable.error<PoiResult>(e)
                    }
                }
                .defaultScheduler()
                .subscribe(poiSearchDisposable as DisposableSubscriber<PoiResult>)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode is not checked. Any OK result re-reads the label from
        // SyvaliaApp.chooseCityName rather than from data.
        if (resultCode == Activity.RESULT_OK) {
            // The label is re-read from SyvaliaApp.chooseCityName rather than from data, so later
            // tips searches use the newly chosen city.
            tv_city.text = SyvaliaApp.chooseCityName
        }
    }

    override fun setContentView() = R.layout.activity_choose_origin

    override fun onDestroy() {
        super.onDestroy()
        // Both requests are disposed so that neither callback touches the adapter or views after
        // the activity is destroyed.
        disposable?.dispose()
        poiSearchDisposable?.dispose()
    }
}
