/*
 * Shows a map centred on the device's position, with station markers, a location button and an
 * optional notice banner, and turns a chosen start and destination into a line search. initView
 * sets up the title, the map, a camera listener, location updates and the banner. Location fixes
 * keep lat/lon current until the user picks a start point. getNearbyPosition rebuilds the station
 * markers and the stations list in the same order, and a marker tap uses that order to open the
 * matching station. onActivityResult handles the city, start and destination pickers by request
 * code, and the map view's lifecycle calls are passed on from the activity's own callbacks.
 */
package com.syvalia.user.ui.realtime

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.xldUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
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
import com.syvalia.user.ui.home.ChooseEndStationActivity
import com.syvalia.user.ui.home.SuggestLineActivity
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_city_country_ticket.*
import org.jetbrains.anko.startActivity

/**
 * Acts as its own geocode listener: getCityLatlng registers this instance, so a finished city
 * lookup lands in onGeocodeSearched.
 */
class RealTimeLineActivity : TransparentStatusBarActivity(), GeocodeSearch.OnGeocodeSearchListener {

    val aMap by lazy { findViewById<TextureMapView>(R.id.mapView).map }
    private val msg by lazy { intent.getStringExtra("msg") }
    private val aMapLocationClient by lazy { AMapLocationClient(this) }
    /**
     * Kept parallel to stations: getNearbyPosition adds markers in the order of data.list, and the
     * marker click listener relies on that shared index.
     */
    val markers = arrayListOf<Marker>()
    /**
     * Current reference position: the location listener updates it until a start point is chosen,
     * and result 2 then sets it. The location button and SuggestLineActivity both use it.
     */
    private var lat = 0.0
    private var lon = 0.0
    /**
     * Nearest point of interest found by getPoi, or null when the search finds none or fails.
     */
    var startTip: Tip? = null
    var stations: List<Position>? = null
    /**
     * Only one POI search is live at a time: getPoi disposes the previous subscriber, so an older
     * result cannot overwrite a newer one.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null
    //起点
    private var startName = ""
    //终点
    private var endName = ""
    override fun setContentView(): Int {
        return R.layout.activity_city_country_ticket
    }

    override fun initClick() {
        iv_location.setOnClickListener {
            // Recentres on the stored position and sets zoom 15.
            aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }
        tv_origin.setOnClickListener {
        }
        tv_end.setOnClickListener {
        }
    }

    override fun initView() {
        setTitle(SyvaliaApp.chooseCityName)
        titleBar.titleView.typeface = Typeface.DEFAULT
        titleBar.titleView.textSize = 16f
        titleBar.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        titleBar.titleView.setOnClickListener {
        }
        tv_origin.text = "内部错误"
        tv_station_num.text = "内部错误"
        initMap()
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                // A missing camera position or target falls back to 0.0.
                val lat: Double = cameraPosition?.target?.latitude ?: 0.0
                val lng: Double = cameraPosition?.target?.longitude ?: 0.0
            }

            override fun onCameraChange(cameraPosition: CameraPosition?) {
                // While the camera moves, the station count is replaced by placeholder text.
                tv_station_num.text = "内部错误"
            }
        })
        initLocation()
        if (msg.isNotEmpty()) {
            fl_msg.visible()
            // Highlights the first run of digits in msg, e.g. "您有3张车票" gives str "3", coloured
            // from 2 to 3.
            val p: Pattern = Pattern.compile("[0-9]+")
            val m: Matcher = p.matcher(msg)
            // With no digits in msg, str is "" and indexOf("") is 0, so the span runs from 0 to 0
            // and colours nothing.
            var str = if (m.find()) m.group() else ""
            tv_notice.text = SpanBuilder(msg!!).color(this, msg!!.indexOf(str), msg!!.indexOf(str) + str.length, R.color.colorOrange).build()
            val animation = AnimationUtils.loadAnimation(this, R.anim.msg_trans_in)
            fl_msg.startAnimation(animation)
            fl_msg.setOnClickListener {
                // Tapping the banner switches the main screen to tab 2 and closes this screen.
                SyvaliaApp.mainActivity?.switchTab(2)
                finish()
            }
        }
    }

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        // Sets the starting zoom to 14; the first location fixes later recentre the camera at this
        // zoom.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f))
        aMap.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                // The tapped marker's index selects the station at the same index in stations.
                // Returning true marks the click as handled.
                val index: Int = markers.indexOf(marker)
                startActivity<ChooseEndStationActivity>("sitId" to stations!![index].id)
                return true
            }
        })
    }

    private var locationCount = 0
    private fun initLocation() {
        val option = AMapLocationClientOption()
        // Asks for a fix every 5000 ms in high-accuracy mode.
        option.interval = 1000 * 5
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        aMapLocationClient.setLocationOption(option)
        aMapLocationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amap: AMapLocation) {
                // A start point picked by the user (result 2) is kept; until then lat/lon follow
                // every fix, so the location button uses the latest position.
                if (startName.isEmpty()) {
                    lat = amap.latitude
                    lon = amap.longitude
                }
                // Only the first two fixes recentre the camera: the count goes 0→1 and 1→2, and
                // from the third fix on it returns early.
                if (locationCount == 2) return else locationCount++
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(amap.latitude, amap.longitude)))
            }
        })
        // Updates run until onDestroy stops the client and releases it.
        aMapLocationClient.startLocation()
    }

    private fun getNearbyPosition(lat: Double, lon: Double) {
        // Sends the city id with longitude before latitude, matching this call's parameter order.
        // Results are handled on the scheduler set by defaultScheduler.
        HttpManager.cityCountryHome(SyvaliaApp.cityId, lon, lat).defaultScheduler()
                .subscribe(object : ResultDataSubscriber<CityCountryHome>(this) {
                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(msg: String?, data: CityCountryHome?) {
                        if (data != null) {
                            // For example, num 3 gives "附近有3个站点", and num 0 gives the no-stations
                            // text.
                            tv_station_num.text = if (data.num == 0) "附近无站点可用" else "附近有" + data.num + "个站点"
                            // Clears every map overlay and the marker list together, so the new
                            // markers start again at index 0, in step with the new stations list.
                            aMap.clear()
                            markers.clear()
                            stations = data.list
                            for (position in data.list) {
                                // Each station name is drawn into a layout view, and that view
                                // becomes a bitmap icon anchored at its centre.
                                val view = layoutInflater.inflate(R.layout.layout_map_station, null)
                                view.findViewById<TextView>(R.id.tv_name).text = position.name
                                val descriptor = BitmapDescriptorFactory.fromView(view)
                                markers.add(aMap.addMarker(MarkerOptions().icon(descriptor).position(LatLng(position.lat, position.lon)).anchor(0.5f, 0.5f)))
                            }
                        }
                        // Bounces ll_center up 30 px and back over 600 ms. This runs even when
                        // data is null, and the dialog is then dismissed.
                        ObjectAnimator.ofFloat(ll_center, "translationY", 0f, -30f, 0f)
                                .setDuration(600).start()
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // The dialog is dismissed on failure too, so it does not stay open.
                        dismissDialog()
                    }
                })
    }

    fun getPoi(lat: Double?, lng: Double?) {
        // Without both coordinates no search is started, and startTip keeps its value.
        if (lat == null || lng == null) return
        if (poiSearchDisposable != null && !poiSearchDisposable!!.isDisposed) poiSearchDisposable!!.dispose()
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {

            override fun onNext(t: PoiResult?) {
                var result: String? = null
                if (t != null) {
                    // Sorting by distance, ascending, makes pois[0] the nearest result.
                    if (t.pois.size > 1)
                        t.pois.sortBy { it.distance }
                    if (t.pois.isNotEmpty()) {
                        // The nearest POI's position and title become startTip.
                        startTip = Tip()
                        startTip!!.setPostion(t.pois[0].latLonPoint)
                        startTip!!.setName(t.pois[0].title)
                        result = t.pois[0].title
                    } else {
                        // An empty result clears startTip and leaves result null, so tv_origin is
                        // set to null.
                        startTip = null
                    }
                } else {
                    startTip = null
                }
                // The search runs on the io scheduler and is not switched back, so UI changes go
                // through runOnUiThread.
                runOnUiThread { tv_origin.text = result }
            }

            override fun onError(t: Throwable?) {
                // Any search failure, including a null result, resets the origin text and clears
                // startTip.
                runOnUiThread { tv_origin.text = "点击选择起点" }
                startTip = null
            }

            override fun onComplete() {

            }
        }
        val query = PoiSearch.Query("", "190000", "")
        val poiSearch = PoiSearch(xldUtils.context, query)
        // Searches within 1000 m of the given point.
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 1000)
        Flowable.just(poiSearch)
                .ioScheduler()
                .flatMap {
                    try {
                        // searchPOI is a blocking call, so it runs inside flatMap on the io
                        // thread. A null result becomes a ResultException error, and a thrown
                        // exception is passed on as the error.
                        val poiResult = poiSearch.searchPOI()
                        if (poiResult == null) Flowable.error<PoiResult>(ResultException(""))
                        else Flowable.just(poiResult)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Flowable.error<PoiResult>(e)
                    }
                }.subscribe(poiSearchDisposable)
    }

    override fun onResume() {
        super.onResume()
        // The map view needs the activity's lifecycle calls to render and to free its resources.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved state is passed to the map view after the activity itself is created.
        mapView.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        aMapLocationClient.stopLocation()
        // Location updates are stopped before the client is destroyed.
        aMapLocationClient.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
        // Only a successful lookup with at least one address moves the camera, and only the first
        // address is used.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.geocodeAddressList != null &&
                result.geocodeAddressList.isNotEmpty()) {//返回的结果不为空的时候
            val address = result.geocodeAddressList[0]
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(address.latLonPoint.latitude, address.latLonPoint.longitude)))
        }
    }

    override fun onRegeocodeSearched(p0: RegeocodeResult?, p1: Int) {

    }

    private fun getCityLatlng(city: String?) {
        // The lookup runs asynchronously; its result arrives in onGeocodeSearched and moves the
        // camera to the city.
        val geocodeSearch = GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        val query = GeocodeQuery(city, "");
        geocodeSearch.getFromLocationNameAsyn(query);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK is ignored. Request 1 is a city choice, 2 a start point
        // and 3 a destination.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> {
                    setTitle(SyvaliaApp.chooseCityName)
                    getCityLatlng(SyvaliaApp.chooseCityName)
                }
                2 -> {
                    setTitle(SyvaliaApp.chooseCityName)//选择出发地
                    // Missing extras fall back to 0.0.
                    lat = data?.getDoubleExtra("lat", 0.0) ?: 0.0
                    lon = data?.getDoubleExtra("lon", 0.0) ?: 0.0
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
                    // A non-empty startName stops location fixes from overwriting lat/lon.
                    startName = data?.getStringExtra("name") ?: ""
                }
                3 -> {
                    if (data != null) {//选择目的地，站点详情
                        // With no chosen start, the origin label's text is used as the start name.
                        // The start coordinates, the destination's coordinates and the current
                        // stations are passed on.
                        SuggestLineActivity.start(this, if (startName.length == 0) tv_origin.text.toString() else startName, data.getStringExtra("name")!!, lat, lon,
                                data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lon", 0.0), stations)
                    }
                }
            }
        }
    }
}
