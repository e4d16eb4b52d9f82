/*
 * Lets the user pick a start point and a destination station, then opens a line-selection screen.
 * Early location fixes, a city geocode or a chooser screen set the start coordinates. A nearby POI
 * search fills in the start name. A server call fills the station list, and the destination comes
 * from a tapped station or a chooser result. The coordinates 0.0 mean "not chosen yet" for both
 * start and end, and the action button checks these before launching the line screen for the mode
 * set by the realTime extra.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.xldUtils
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CityCountryHome
import com.syvalia.user.network.entity.Position
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.NearbyPositionAdapter
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_city_country_ticket_without_map.*
import org.jetbrains.anko.startActivityForResult

class CityCountryTicketWithoutMapActivity : TransparentStatusBarActivity(), GeocodeSearch.OnGeocodeSearchListener{
    /**
     * Counts the fixes that have updated the start point; once it reaches 2, later fixes only
     * refresh the app-wide coordinates.
     */
    private var locationCount = 0

    /**
     * Read once from the launching intent and defaults to false; it selects the end chooser, the
     * end hint and which line screen is started.
     */
    private val realTime by lazy { intent.getBooleanExtra("realTime", false) }


    /**
     * The adapter wraps the same list object as stations, so clearing and refilling stations
     * followed by notifyDataSetChanged updates the list; assigning a new list to stations would
     * leave the adapter on the old one.
     */
    internal val adapter by lazy { NearbyPositionAdapter(stations) }

    private val aMapLocationClient by lazy { AMapLocationClient(this) }


    var stations = arrayListOf<Position>()
    /**
     * A value of 0.0 means no start point is set; the action button and the visibility checks rely
     * on this.
     */
    private var lat: Double = 0.0
    private var lon: Double = 0.0

    /**
     * Built from the nearest POI found by getPoi and cleared when that search finds nothing or
     * fails.
     */
    var startTip: Tip? = null

    /**
     * A value of 0.0 means no destination is set; while it stays 0.0, station responses still
     * refresh the list.
     */
    var endLat: Double = 0.0
    private var endLon: Double = 0.0
    /**
     * Station id of the destination, passed to ChooseLineActivity.startNew in non-realTime mode.
     */
    private var endSite = 0
    var phone = ""

    /**
     * City of the destination: the app's current city when a list item is tapped, or the cityId
     * extra from the end chooser.
     */
    private var cityId = 0
    var startName = ""
    private var endName = ""

    override fun setContentView(): Int = R.layout.activity_city_country_ticket_without_map


    override fun initView() {
        setTitle(SyvaliaApp.chooseCityName)
        titleBar.titleView.typeface = Typeface.DEFAULT
        titleBar.titleView.textSize = 16f
        titleBar.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        titleBar.titleView.setOnClickListener {
            startActivityForResult<OpenCityActivity>(1)
        }

        initLocation()

        lv_position.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_position.setLayoutManager(LinearLayoutManager(this))
        lv_position.setAdapter(adapter)
        tv_end.hint = if (realTime) "点击选择终点" else "点击选择目的站点"


    }

    /**
     * Requests high-accuracy fixes every 3000 ms until onDestroy stops the client.
     */
    private fun initLocation() {
        aMapLocationClient.setLocationOption(AMapLocationClientOption().apply {
            interval = 3000
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        })
        aMapLocationClient.setLocationListener {
            SyvaliaApp.lat = it.latitude
            SyvaliaApp.lon = it.longitude
            // Only the first two fixes update the start point
            if (locationCount == 2) return@setLocationListener
            // The app-wide coordinates above are written on every fix, before this cap applies, so
            // choosing the same city again can reuse the latest fix.
            locationCount++
            lat = it.latitude
            lon = it.longitude
            // Each counted fix starts a POI lookup for the start name and a station fetch; getPoi
            // cancels an unfinished earlier lookup, so only the newest one writes the name.
            this.getPoi(lat,lon)
            getNearbyPosition(lat, lon)
        }
        aMapLocationClient.startLocation()
    }

    private fun getNearbyPosition(lat: Double, lon: Double) {
        tv_end.hint = "等待获取站点"

       // Sends the app's current city id with longitude before latitude.
       HttpManager
                .cityCountryHome( SyvaliaApp.cityId,lon,lat)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<Any>(this) {
                    override fun onSuccess(msg: String?, data: Any?) {
                        // A null payload skips the list update, but the hint is still reset and
                        // the dialog closed.
                        val dataBean = data as CityCountryHome?
                        tv_end.hint = "点击选择终点"

                        // Once a destination is chosen, a late response no longer shows the count
                        // or replaces the list that was hidden on selection.
                        if (endLat == 0.0 ){
                            tv_count.visible()

                            dataBean?.let {
                                phone = it.phone
                                tv_count.text = "附近有" + it.num + "个站点"
                                stations.clear()
                                stations.addAll(it.list)
                                adapter.notifyDataSetChanged()
                                // On an empty list the count is made INVISIBLE rather than GONE,
                                // so it keeps its layout space while the empty view shows.
                                if (stations.isEmpty()) {
                                    tv_empty.visible()
                                    tv_count.visibility = View.INVISIBLE
                                } else  tv_empty.gone()
                            }
                        }
                        // The dialog is closed on both success and error.
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()

                    }
                })
    }

    /**
     * Request codes 1 (city), 2 (start) and 3 (end) match the branches in onActivityResult.
     */
    override fun initClick() {
        tv_origin.setOnClickListener {
            startActivityForResult<ChooseOriginActivity>(2)
        }
        tv_end.setOnClickListener {
            if (realTime)
                startActivityForResult<ChooseEndActivity>(3)
            else startActivityForResult<ChooseEndNewActivity>(3)
        }
        // Copies the tapped station into the end fields and hides the list; the action button
        // appears only if a start point exists.
        adapter.setOnItemClickListener { _, position ->
            endName = stations[position].name
            tv_end.text = endName
            endLat = stations[position].lat
            endLon = stations[position].lon
            endSite = stations[position].id
            cityId = SyvaliaApp.cityId

            lv_position.gone()
            tv_count.gone()
            tv_empty.gone()
            if (lat!=0.0)
            tv_action.visible()
        }

        tv_action.setOnClickListener {
            when {
                // The start is checked before the end, so with neither set only the start prompt
                // shows.
                lat == 0.0 -> myToast("请选择出发地点")
                endLat == 0.0 -> myToast("请选择目的站点")
                else -> if (realTime) {
                    // The start and end names are passed twice, as this start signature expects.
                    ChooseCurrentLineActivity.start(
                        this,
                        startName,
                        endName,
                        cityId,
                        startName,
                        endName,
                        lat,
                        lon,
                        endLat,
                        endLon
                    )
                } else
                    ChooseLineActivity.startNew(this, startName, endName, cityId,endSite, startLat = lat, startLon = lon)
            }
        }
    }

    /**
     * Holds the running POI search so that a new getPoi call can dispose it first.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null
    /**
     * Returns at once if either coordinate is null.
     */
    fun getPoi(lat: Double?, lng: Double?) {
        lat ?: return
        lng ?: return
        poiSearchDisposable.apply {
            if (this != null) {
                if (!isDisposed)
                    poiSearchDisposable?.dispose()
            }
        }
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            // POIs are sorted by ascending distance, so with distances 300, 120 and 800 m the 120
            // m POI becomes the start. onNext runs on the io thread, so the text is set through
            // runOnUiThread.
            override fun onNext(t: PoiResult?) {
                val address = if (t != null) {
                    val list = t.pois
                    if (list.size > 1)
                        list.sortBy { it.distance }
                    if (!list.isEmpty()) {
                        startTip = Tip()
                        startTip?.setPostion(t.pois[0].latLonPoint)
                        startTip?.name = t.pois[0].title
                        t.pois[0].title
                    } else {
                        startTip = null
                        null
                    }
                } else {
                    startTip = null
                    null
                }
                runOnUiThread {
                    tv_origin.text = address
                    // startName is read back from the view, so a null address leaves it as an
                    // empty string.
                    startName = tv_origin.text.toString()
                }
            }

            // On failure the start prompt is shown and startTip is cleared, but lat, lon and
            // startName keep their earlier values.
            override fun onError(t: Throwable?) {
                runOnUiThread {
                    tv_origin.text = "点击选择起点"
                }
                startTip = null
            }

            override fun onComplete() {

            }

        }
        // Empty keyword, type code "190000" and no city, limited to 1000 m around the given point.
        PoiSearch.Query("", "190000","").let {
            PoiSearch(xldUtils.context, it).apply {
                bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 1000)
                // searchPOI blocks, so it runs on the io scheduler; a null result or a thrown
                // exception becomes an error, which routes to onError.
                Flowable.just(this)
                        .ioScheduler()
                        .flatMap {
                            try {
                                val result = it.searchPOI()
                                if (result == null)
                                    Flowable.error(ResultException(""))
                                else Flowable.just(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Flowable.error(e)
                            }
                        }.subscribe(poiSearchDisposable!!)
            }
        }

    }


    /**
     * Result of getCityLatlng: the first match becomes the new start and is handled like a
     * location fix. A non-success code or an empty list leaves the start unchanged.
     */
    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) {
        if (code == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null&&result.geocodeAddressList!=null)
            {
                if (result.geocodeAddressList.isNotEmpty()){
                    result.geocodeAddressList[0].let {
                        lat = it.latLonPoint.latitude
                        lon = it.latLonPoint.longitude
                        getPoi(lat, lon)
                        getNearbyPosition(lat, lon)
                    }
                }
            }
        }
    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
    }


    /**
     * Geocodes the city name asynchronously; the answer comes back in onGeocodeSearched.
     */
    private fun getCityLatlng(city: String) {
        val geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(this)
        val query = GeocodeQuery(city, "")// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode
        geocodeSearch.getFromLocationNameAsyn(query)// 一个地理编码查询回调监听。
    }
    /**
     * Results that are not RESULT_OK are ignored, so cancelling a chooser leaves all state
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            1 -> {
                setTitle(SyvaliaApp.chooseCityName)
              // If the chosen city is the located one, only the start name is refreshed from the
              // last app-wide fix; lat, lon and the station list stay as they are.
              if (SyvaliaApp.cityName == SyvaliaApp.chooseCityName )
            {
                getPoi(SyvaliaApp.lat,SyvaliaApp.lon)}
             else
                  getCityLatlng(SyvaliaApp.chooseCityName)
            }
            2 -> {
                setTitle(SyvaliaApp.chooseCityName)
                // Missing extras give 0.0, which keeps the start counted as unset.
                lat = data?.getDoubleExtra("lat",0.0)?:0.0
                lon = data?.getDoubleExtra("lon",0.0)?:0.0
                Log.e("mmp",lat.toString())
                Log.e("mmp",lon.toString())
                startName = data?.getStringExtra("name")?:""
                tv_origin.text = startName
                // The button is shown only when both ends are set; it is never hidden again here.
                if (lat!=0.0 && endLat != 0.0)
                    tv_action.visible()
            }
            3 -> {
                if (data != null) {
                    endLat = data.getDoubleExtra("lat", 0.0)
                    endLon = data.getDoubleExtra("lon", 0.0)
                    endName = data.getStringExtra("name") ?: ""
                    // A missing cityId extra gives 0, which is then passed on to the line screen.
                    cityId = data.getIntExtra("cityId", 0)
                    endSite = data.getIntExtra("id", 0)
                    Log.e("mmp",cityId.toString())
                    Log.e("mmp",endName)
                    Log.e("mmp",endLat.toString())
                    Log.e("mmp",endLon.toString())
                    tv_end.text = endName
                    // The list is hidden only when both end coordinates are non-zero.
                    if (endLon != 0.0 && endLat != 0.0) {
                        lv_position.gone()
                        tv_count.gone()
                        tv_empty.gone()
                        if (lat != 0.0)
                        tv_action.visible()
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops updates before releasing the client so that no fix reaches the listener after the
        // views are gone.
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }
}
