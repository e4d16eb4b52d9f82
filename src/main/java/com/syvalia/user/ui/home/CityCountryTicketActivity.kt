/*
 * Shows a map of the chosen city and the stations near wherever the camera comes to rest, so the
 * user can pick a start and end point. The first two location fixes centre the camera. Each time
 * the camera stops, the station request and the nearest-place search both run for the new centre.
 * The station request replaces `stations` and `markers` together in the same order, so a tapped
 * marker's index finds its station. Results from the city, origin and destination pickers come
 * back through `onActivityResult`: a new city moves the camera, a chosen origin moves it and keeps
 * the name, and a chosen destination opens `SuggestLineActivity` with both ends.
 */
package com.syvalia.user.ui.home

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.animation.AnimationUtils

import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.xldUtils

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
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
import com.syvalia.user.ui.realtime.ChooseRealLineActivity

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_city_country_ticket.*
import kotlinx.android.synthetic.main.layout_map_station.view.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Implements `OnGeocodeSearchListener` so that `getCityLatlng` can register the activity itself
 * and receive the city-centre result in `onGeocodeSearched`.
 */
class CityCountryTicketActivity : TransparentStatusBarActivity(), GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Set by `getPoi` to the nearest place around the camera centre, and reset to null when that
     * search fails or finds nothing.
     */
    var startTip: Tip? = null
    /**
     * Replaced on each successful station request, in the same order as `markers`, and handed on
     * to the origin picker and `SuggestLineActivity`.
     */
    var stations: MutableList<Position>? = null
    /**
     * Read from the launching intent and false when the extra is absent; it picks the activity
     * opened from a marker and the text shown when no station is near.
     */
    private val realTime by lazy {
        intent.getBooleanExtra("realTime", false)
    }
    private val aMap by lazy { mapView.map }
    override fun initClick() {
        iv_location.setOnClickListener {
            // Animates to the last fix stored in `SyvaliaApp`, then sets zoom 15 at once,
            // separately from the pan.
            aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(SyvaliaApp.lat, SyvaliaApp.lon)))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }
        tv_origin.setOnClickListener {
            startActivityForResult<ChooseOriginActivity>(2, "stations" to stations)
        }
        tv_end.setOnClickListener {
            startActivityForResult<ChooseEndActivity>(3)
        }
        tv_station_num.setOnClickListener {
            // Dials only while the label shows the real-time "no station" text; `phone` is filled
            // from the last station response.
            if (tv_station_num.text == "未找到附近站点 拨打联系电话") {
                callPhone(phone)
            }
        }
    }

    private val msg by lazy {
        intent.getStringExtra("msg")
    }


    override fun initView() {
        title = SyvaliaApp.chooseCityName
        titleBar.titleView.typeface = android.graphics.Typeface.DEFAULT
        titleBar.titleView.setTextSize(16f)
        titleBar.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        titleBar.titleView.setOnClickListener { startActivityForResult<OpenCityActivity>(1) }
        // The list view gets the same `realTime` flag, so both views open the same flow.
        titleBar.addRightButton("列表") { startActivity<CityCountryTicketWithoutMapActivity>("realTime" to realTime) }
        initMap()
        initLocation()
        // The banner appears only when the launching intent carried a non-empty message.
        if (msg.isNotEmpty()) {
            fl_msg.visible()
            // The first run of digits is highlighted. For example, "您有2个行程" gives "2", which is
            // coloured from index 2 to 3.
            val msgNum = Pattern.compile("[0-9]+").matcher(msg).let { if (it.find()) it.group() else "" }
            tv_notice.text = SpanBuilder(msg).color(this, msg.indexOf(msgNum), msg.indexOf(msgNum) + msgNum.length, R.color.colorOrange).build()
            val animation = AnimationUtils.loadAnimation(this, R.anim.msg_trans_in)
            fl_msg.startAnimation(animation)
            // Tapping the banner switches the main screen to tab 2 and closes this map.
            fl_msg.setOnClickListener {
                SyvaliaApp.mainActivity?.switchTab(2)
                finish()
            }
        }


    }

    /**
     * Centre of the last settled camera, or the origin picked in request 2; request 3 sends these
     * as the start coordinates.
     */
    private var lat = 0.0
    private var lon = 0.0

    /**
     * Kept index-aligned with `stations`; both are cleared and rebuilt together in
     * `getNearbyPosition`.
     */
    val markers = arrayListOf<Marker>()

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f))
        aMap.setOnMarkerClickListener {
            // Relies on `markers` and `stations` sharing one order, so the marker's position is
            // the station's position.
            val index = markers.indexOf(it)
            when {
                realTime -> startActivity<ChooseRealLineActivity>("sitId" to stations!![index].id)
                else -> startActivity<ChooseEndStationActivity>("sitId" to stations!![index].id)
            }

            // Returning true consumes the tap, so the map does not run its own marker-click
            // handling.
            true
        }
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(position: CameraPosition?) {
                // A null position or target falls back to 0.0 for both coordinates.
                lat = position?.target?.latitude ?: 0.0
                lon = position?.target?.longitude ?: 0.0
                // Every settled camera move starts both lookups, the station request and the
                // nearest-place search, for the same centre.
                getNearbyPosition(lat, lon)
                getPoi(lat, lon)
            }

            override fun onCameraChange(position: CameraPosition?) {
                // Shown during any camera movement until the next station response replaces it.
                tv_station_num.text = "正在获取附近站点"
            }

        })

    }

    private val aMapLocationClient by lazy {
        AMapLocationClient(this)
    }

    /**
     * Counts the camera moves made from location fixes; it stops at 2.
     */
    private var locationCount = 0
    private fun initLocation() {
        val mLocationOption = AMapLocationClientOption()
        //设置定位间隔,单位毫秒
        mLocationOption.interval = 3000
        //设置定位模式为高精度模式
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        aMapLocationClient.setLocationOption(mLocationOption)
        //设置定位监听
        aMapLocationClient.setLocationListener {
            SyvaliaApp.lat = it.latitude
            SyvaliaApp.lon = it.longitude
            // `SyvaliaApp.lat`/`lon` update on every fix, every 3000 ms, but the camera follows
            // only the first two fixes. After that, the user's panning is never overridden.
            if (locationCount == 2) {
                return@setLocationListener
            }
            locationCount++
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
        }
        aMapLocationClient.startLocation()
    }

    private fun getNearbyPosition(lat: Double, lon: Double) {
        // The server call takes the city id, then longitude before latitude.
        HttpManager.cityCountryHome(SyvaliaApp.cityId, lon, lat).defaultScheduler().subscribe(object : ResultDataSubscriber<Any>(this) {
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }

            override fun isShowToast() = true
            override fun onSuccess(msg: String?, data: Any?) {
                (data as CityCountryHome?)?.run {
                    this@CityCountryTicketActivity.phone = this.phone
                    tv_station_num.text = if (num != 0) {
                        "附近有${num}个站点"
                    } else {
                        if (realTime) {
                            "未找到附近站点 拨打联系电话"
                        } else {
                            "附近无站点可用"
                        }
                    }
                    // Clears all map overlays and the marker list before re-adding, so stations
                    // from an earlier centre do not stay on the map.
                    aMap.clear()
                    markers.clear()
                    stations = list.toMutableList()
                    list.forEach {
                        val view = layoutInflater.inflate(R.layout.layout_map_station, null)
                        view.tv_name.text = it.name
                        val descriptor = BitmapDescriptorFactory.fromView(view)
                        // Each station name is drawn into a view that becomes the marker icon,
                        // centred on the station's coordinates.
                        markers.add(aMap.addMarker(MarkerOptions().icon(descriptor).position(LatLng(it.lat, it.lon)).anchor(0.5f, 0.5f)))
                    }
                }

                // Bounces the centre pin up 30 px and back over 600 ms to show the lookup has
                // finished.
                ObjectAnimator.ofFloat(ll_center, "translationY", 0f, -30f, 0f).setDuration(600).start()
                dismissDialog()
            }

        })
    }
    /**
     * Holds the current nearest-place search so that a newer camera stop can cancel it.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null

    fun getPoi(lat: Double?, lng: Double?) {
        if (lat == null || lng == null) {
            return
        }
        // Disposes the search still in flight, so a slower, older result cannot overwrite the
        // origin for the newer centre.
        if (poiSearchDisposable != null && poiSearchDisposable?.isDisposed == false) {
            poiSearchDisposable?.dispose()
        }
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onComplete() {
            }

            override fun onNext(t: PoiResult?) {
                val text: String? = when (t) {
                    null -> {
                        startTip = null
                        null
                    }
                    else -> {
                        val list = t.pois
                        // Sorts nearest first. For distances 300 and 120, the place at 120 becomes
                        // `list[0]` and supplies both the tip and the label.
                        if (list.size > 1) {
                            list.sortBy { it.distance }
                        }
                        if (list.isNotEmpty()) {
                            val tip = Tip()
                            startTip = tip
                            tip.setPostion(list[0].latLonPoint)
                            tip.name = list[0].title
                            list[0].title
                        } else {
                            startTip = null
                            null
                        }
                    }
                }
                // Sets the label on the UI thread whichever thread delivers `onNext`; a null text
                // clears the label.
                runOnUiThread {
                    tv_origin.text = text
                }

            }

            // Any failure, including the null-result error below, puts back the prompt text and
            // clears `startTip`.
            override fun onError(t: Throwable?) {
                runOnUiThread {
                    tv_origin.text = "点击选择起点"
                }
                startTip = null
            }

        }
        // The keyword and city are empty, so the circular bound set below is what limits the
        // search.
        val poiQuery = PoiSearch.Query("", "190000", "")
        val poiSearch = PoiSearch(xldUtils.context, poiQuery)
        // Searches within 1000 m of the camera centre.
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 1000)
        // `searchPOI` blocks, so it runs inside `flatMap` after `ioScheduler`; a null result or
        // exception becomes an error delivered to `onError`.
        Flowable.just(poiSearch).ioScheduler().flatMap {
            try {
                val result = poiSearch.searchPOI()
                if (result == null) Flowable.error(ResultException("")) else Flowable.just(result)
            } catch (e: Exception) {
                e.printStackTrace()
                Flowable.error<PoiResult>(e)
            }
        }.subscribe(poiSearchDisposable)

    }


    /**
     * The map view must get every lifecycle call from the activity, starting with `onCreate` and
     * the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapView.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Stops the location updates started in `initLocation` along with the map.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }

    override fun setContentView() = R.layout.activity_city_country_ticket

    private var startName = ""
    private var endName = ""

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Left empty because only forward geocoding is requested here.
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
    }

    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) {
        // Any code other than success, or an empty address list, leaves the camera unmoved.
        if (code == AMapException.CODE_AMAP_SUCCESS && result != null && result.geocodeAddressList != null) {
            if (result.geocodeAddressList.isEmpty()) {
                return
            }
            // Only the first match is used.
            val address = result.geocodeAddressList[0]
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(address.latLonPoint.latitude, address.latLonPoint.longitude)))
        }
    }

    /**
     * Works asynchronously; the result reaches `onGeocodeSearched`, whose camera move then sets
     * off a new station request and nearest-place search.
     */
    private fun getCityLatlng(city: String) {
        val geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(this)
        //第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
        val query = GeocodeQuery(city, "")
        geocodeSearch.getFromLocationNameAsyn(query)// 设置异步地理编码请求
    }

    /**
     * Updated from each station response and dialled from the station-count label.
     */
    var phone = ""

    /**
     * Cancelled pickers change nothing; only `RESULT_OK` is handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request 1, the city picker: the new name becomes the title, and the camera is
                // moved to that city by geocoding.
                1 -> {
                    title = SyvaliaApp.chooseCityName
                    getCityLatlng(SyvaliaApp.chooseCityName)
                }
                // Request 2, the origin picker: missing coordinates become 0.0. The camera
                // animation later makes `onCameraChangeFinish` reload stations and the nearest
                // place, but `startName` keeps the chosen name.
                2 -> {
                    title = SyvaliaApp.chooseCityName
                    lat = data?.getDoubleExtra("lat", 0.0) ?: 0.0
                    lon = data?.getDoubleExtra("lon", 0.0) ?: 0.0
                    Log.e("mmp", lat.toString())
                    Log.e("mmp", lon.toString())
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
                    startName = data?.getStringExtra("name") ?: ""
                }
                // Request 3, the destination picker: the origin name is `startName` if set, or
                // else the label text; the destination coordinates default to 0.0.
                3 -> {
                    (data)?.run {
                        Log.e("mmp", lat.toString())
                        Log.e("mmp", lon.toString())
                        SuggestLineActivity.start(this@CityCountryTicketActivity, if (startName.isEmpty())
                            tv_origin.text.toString() else startName,
                                data.getStringExtra("name"),
                                lat,
                                lon,
                                getDoubleExtra("lat", 0.0),
                                getDoubleExtra("lon", 0.0),
                                stations,
                                realTime)
                    }


                }
            }

        }
    }
}
