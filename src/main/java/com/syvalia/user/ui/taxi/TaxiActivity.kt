/*
 * Runs the taxi pickup screen: the map centre marks the pickup point, and whenever the camera
 * settles, a POI search within 1000 m of the centre writes the nearest place name into the origin
 * label. Picking a city, a start point or a destination opens other activities, and their results
 * return through onActivityResult keyed by request codes 1, 2 and 3. The fields lat, lon,
 * startByChoose and startTip carry state between the camera listener, the POI subscriber and those
 * results. Map lifecycle calls are forwarded to mapView, and the location client moves the camera
 * only for its first two fixes.
 */
package com.syvalia.user.ui.taxi

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.animation.AnimationUtils
import android.content.Intent
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.xldUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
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
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.OpenCityActivity
import com.syvalia.user.ui.mine.MyTripActivity
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_city_country_ticket.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Acts as the GeocodeSearch listener so a chosen city name can move the camera; only the
 * forward-geocode callback does any work.
 */
class TaxiActivity : TransparentStatusBarActivity(), GeocodeSearch.OnGeocodeSearchListener {

    private val msg: String by lazy { intent.getStringExtra("msg") }//消息内容
    private val msgType: Int by lazy { intent.getIntExtra("msgType", 0) }//消息类型
    private val aMap by lazy {
        mapView.map
    }
    private val app by lazy {
        application as SyvaliaApp
    }
    private val aMapLocationClient by lazy {
        AMapLocationClient(this)
    }
    /**
     * Pickup coordinates, taken from the settled camera target or from a chosen start point, and
     * later sent as startLat/startLon when a destination comes back.
     */
    private var lat: Double = 0.0

    private var lon: Double = 0.0


    /**
     * Counts the fixes that moved the camera; after two, later fixes are dropped even though the
     * client keeps reporting every 3000 ms.
     */
    private var locationCount = 0

    /**
     * Set just before animating to a chosen start so the next settled camera skips the POI lookup;
     * cleared after every settle.
     */
    private var startByChoose = false//是否是通过选择起点，

    /**
     * Nearest POI from the last search, as a Tip; null when the search found nothing or failed.
     */
    var startTip: Tip? = null

    /**
     * The subscriber of the search in flight, kept so a newer search can dispose it and the label
     * only shows the latest result.
     */
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null

    override fun setContentView(): Int = R.layout.activity_city_country_ticket

    override fun initClick() {
        // Uses the app-wide SyvaliaApp coordinates rather than this screen's lat/lon, then zooms
        // to 15 after starting the pan.
        iv_location.setOnClickListener {
            //重新定位当前位置至地图中心
            aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(SyvaliaApp.lat, SyvaliaApp.lon)))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }
        tv_origin.setOnClickListener {
            // Request code 2 is handled in onActivityResult as the chosen start point.
            startActivityForResult<ChoosePositionActivity>(2)
        }
        tv_end.setOnClickListener {
            // Request code 3 with isStart false is handled in onActivityResult as the destination,
            // which immediately opens order creation.
            startActivityForResult<ChoosePositionActivity>(3, "isStart" to false)
        }
    }

    override fun initView() {
        title = SyvaliaApp.chooseCityName
        titleBar.titleView.typeface = Typeface.DEFAULT
        titleBar.titleView.textSize = 16f
        titleBar.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        // Request code 1 returns after SyvaliaApp.chooseCityName has been updated.
        titleBar.titleView.setOnClickListener {
            //修改城市
            startActivityForResult<OpenCityActivity>(1)
        }
        initMap()
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {

                // A settle caused by choosing a start keeps that start's name and coordinates; any
                // other settle, from a drag or a location fix, replaces lat/lon with the camera
                // target and searches again.
                if (!startByChoose) {
                    lat = cameraPosition?.target?.latitude ?: 0.0
                    lon = cameraPosition?.target?.longitude ?: 0.0
                    getPoi(lat, lon)
                }
                startByChoose = false
                tv_station_num.text = "在这儿上车"
                // Bounces the centre marker 30 px up and back over 600 ms each time the camera
                // settles.
                ObjectAnimator.ofFloat(ll_center,
                        "translationY", 0f, -30f, 0f)
                        .setDuration(600).start()
            }

            // Fires repeatedly while the map moves, so the hint shows until onCameraChangeFinish
            // resets it.
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                tv_station_num.text = "正在获取上车点"
            }
        })
        initLocation()
        // The banner only appears when a message was passed in.
        if (msg.isNotEmpty()) {
            fl_msg.visible()
            // The first run of digits is highlighted. For example, "订单3已完成" gives "3", which is
            // coloured orange at its position in msg.
            val p = Pattern.compile("[0-9]+")
            val m = p.matcher(msg)
            val number = if (m.find()) m.group() else ""
            tv_notice.text = SpanBuilder(msg).color(
                    this,
                    msg.indexOf(number),
                    msg.indexOf(number) + number.length,
                    R.color.colorOrange).build()
            val enterAnim = AnimationUtils.loadAnimation(this, R.anim.msg_trans_in)
            fl_msg.startAnimation(enterAnim)
            // A tap with msgType 1 switches the main screen to tab 2, any other type opens the
            // trip list, and this screen closes either way.
            fl_msg.setOnClickListener {
                if (msgType == 1) {
                    SyvaliaApp.mainActivity?.switchTab(2)
                } else {
                    startActivity<MyTripActivity>()
                }
                finish()
            }
        }
    }

    private fun initMap() {
        aMap.uiSettings.setCompassEnabled(false)
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        // Starts at zoom 14; the recentre button uses 15.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f))
    }

    private fun initLocation() {
        aMapLocationClient.apply {
            setLocationOption(AMapLocationClientOption().apply {
                interval = 3000L
            }.apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            })
            setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(aMapLocation: AMapLocation) {
                    // The third and later fixes return here without moving the camera.
                    if (locationCount == 2) return
                    locationCount++
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(aMapLocation.latitude, aMapLocation.longitude)))
                }
            })
            startLocation()
        }
    }

    @SuppressLint("CheckResult")
    fun getPoi(lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        // Disposing the previous subscriber keeps a slow earlier search from overwriting the label
        // after a newer one.
        if (poiSearchDisposable != null) {
            if (!poiSearchDisposable!!.isDisposed) {
                poiSearchDisposable?.dispose()
            }
        }
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onNext(p: PoiResult?) {
                val address: String? = if (p != null) {
                    p.pois.apply {
                        // Sorts the list in place, nearest first; POIs at 120 m and 40 m leave the
                        // 40 m one at index 0, which becomes startTip and the label text.
                        if (size > 1) {
                            sortBy {
                                it.distance
                            }
                        }
                    }.let {
                        if (it.isNotEmpty()) {
                            val poi = it[0]
                            startTip = Tip().apply {
                                setPostion(poi.latLonPoint)
                                name = poi.title
                            }
                            poi.title
                        } else {
                            startTip = null
                            null
                        }
                    }
                } else {
                    startTip = null
                    null
                }
                // No observeOn is applied in this chain, so the view update is posted through
                // runOnUiThread.
                runOnUiThread {
                    tv_origin.text = address
                }
            }

            // Any failure, including a null search result, resets the label to the prompt and
            // clears startTip.
            override fun onError(t: Throwable?) {
                runOnUiThread {
                    tv_origin.text = "点击选择起点"
                }
                startTip = null
            }

            override fun onComplete() {
            }
        }
        // Builds one blocking search with an empty keyword and the given type code, bounded to a
        // 1000 m radius around the point; flatMap runs it and turns its result into a stream.
        Flowable.just(PoiSearch(xldUtils.context,
                PoiSearch.Query("", "190000", ""))
                .apply {
                    bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 1000)
                })
                .ioScheduler()
                .flatMap {
                    try {
                        // A null result becomes a ResultException error, so onNext only ever
                        // receives a non-null PoiResult.
                        it.searchPOI()?.let { result -> Flowable.just(result) }
                                ?: Flowable.error<PoiResult>(ResultException(""))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        return@flatMap Flowable.error<PoiResult>(e)
                    }
                }.subscribe(poiSearchDisposable)
    }

    //========================================== 地图相关 ==========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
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
     * Stops the location client too, so no fix reaches the listener after the map is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }

    override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
    }

    override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {
        // Only an rCode of 1000 with at least one address moves the camera; that settle then runs
        // a POI search, because startByChoose is false at that point.
        if (rCode == 1000) {
            if (geocodeResult != null && geocodeResult.geocodeAddressList != null &&
                    geocodeResult.geocodeAddressList.size > 0) {
                val address = geocodeResult.geocodeAddressList[0]
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(address.latLonPoint.latitude, address.latLonPoint.longitude)))
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }


    //根据城市名获取经纬度
    private fun getCityLatlng(city: String) {
        // The callback arrives asynchronously in onGeocodeSearched, through this activity.
        GeocodeSearch(this).apply {
            setOnGeocodeSearchListener(this@TaxiActivity)
        }.getFromLocationNameAsyn(GeocodeQuery(city, ""))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> {
                    title = SyvaliaApp.chooseCityName
                    getCityLatlng(SyvaliaApp.chooseCityName)
                }
                // Order matters: the flag must be set before animateCamera, or the settle it
                // triggers would search again and replace the chosen name.
                2 -> {
                    title = SyvaliaApp.chooseCityName
                    lat = data?.getDoubleExtra("lat", 0.0) ?: 0.0
                    lon = data?.getDoubleExtra("lon", 0.0) ?: 0.0
                    Log.e("mmp", lat.toString())
                    Log.e("mmp", lon.toString())
                    startByChoose = true
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
                    tv_origin.text = data?.getStringExtra("name") ?: ""
                }
                // The order uses the origin label text and the stored lat/lon as the start, and
                // the returned extras as the end; nothing happens if no data came back.
                3 -> {
                    data?.let {
                        Log.e("mmp", lat.toString())
                        Log.e("mmp", lon.toString())
                        startActivity<CreateOrderActivity>(
                                "startName" to tv_origin.text.toString(),
                                "endName" to it.getStringExtra("name"),
                                "startLat" to lat,
                                "startLon" to lon,
                                "endLat" to it.getDoubleExtra("lat", 0.0),
                                "endLon" to it.getDoubleExtra("lon", 0.0)
                        )
                    }
                }
            }
        }
    }

}
