/*
 * Lets the user pick a starting point, either from places near the map centre or from keyword
 * suggestions in the chosen city, and returns the picked place to the caller. Every camera move
 * runs a nearby-place search, and typing in the search box hides the map and runs a keyword tip
 * search instead. Both searches fill the shared tips list behind one adapter, and each one
 * disposes the other's pending subscriber so only the latest request fills the list. Location
 * updates and the city picker only move the camera, directly or through a city-name geocode, and
 * that camera move is what triggers the place search.
 */
package com.syvalia.user.ui.custom

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.ioScheduler
import cn.sinata.xldutils.rxutils.ResultException
import cn.sinata.xldutils.visible

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.OpenCityActivity
import com.syvalia.user.utils.AnimationUtil

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.activity_choose_origin_custom.*

import org.jetbrains.anko.startActivityForResult

/**
 * The camera listener turns every map move into a place search, and the geocode listener receives
 * the city-centre lookups started by getCityLatlng.
 */
class ChooseOriginActivity : TransparentStatusBarActivity(), AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Last device fix, kept current on every location update and used by the locate button; both
     * are 0.0 until the first fix arrives.
     */
    private var lat = 0.0
    private var lon = 0.0
    private var locationCount = 0
    /**
     * Takes the first geocoded address and moves the camera there, which fires onCameraChange and
     * reloads the places for that city. A failing code or an empty address list leaves the map
     * where it is.
     */
    override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (geocodeResult?.geocodeAddressList != null && geocodeResult.geocodeAddressList.isNotEmpty()) {
                val geocodeAddress = geocodeResult.geocodeAddressList[0]
                aMap.moveCamera(CameraUpdateFactory
                        .newLatLng(LatLng(geocodeAddress.latLonPoint.latitude,
                                geocodeAddress.latLonPoint.longitude)))
            }
        }
    }

    /**
     * Only forward lookups (getFromLocationNameAsyn) are started here, so reverse results are not
     * used.
     */
    override fun onRegeocodeSearched(p0: RegeocodeResult?, p1: Int) {

    }

    /**
     * Lazy, so the map is first read in initMap, after the layout's mapView exists.
     */
    private val aMap: AMap by lazy { findViewById<TextureMapView>(R.id.mapView).map }
    /**
     * This fires repeatedly during a drag, and each call starts a new getPoi that disposes the
     * previous one, so only the last position's result fills the list.
     */
    override fun onCameraChange(cameraPosition: CameraPosition) {
        getPoi(cameraPosition.target.latitude, cameraPosition.target.longitude)
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {

    }

    override fun setContentView(): Int = R.layout.activity_choose_origin_custom
    private var poiSearchDisposable: DisposableSubscriber<PoiResult>? = null
    private var disposable: DisposableSubscriber<List<Tip>>? = null
    /**
     * city must be set before initLocation, because the location listener compares it with the
     * located city or geocodes it.
     */
    override fun initView() {
        title = "选择起点"
        city = SyvaliaApp.chooseCityName
        tv_city.text = city
        initMap()
        initLocation()
        lv_tip.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        lv_tip.adapter = adapter
        et_search.addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                // Clearing the text brings back map mode and replaces any keyword tips with places
                // around the current camera target.
                if (s == null || s.isEmpty()) {
                    iv_clear.gone()
                    mapView.visible()
                    iv_center.visible()
                    iv_location.visible()
                    tv_empty.gone()
                    getPoi(aMap.cameraPosition.target.latitude, aMap.cameraPosition.target.longitude)
                } else {
                    iv_clear.visible()
                    mapView.gone()
                    iv_center.gone()
                    iv_location.gone()
                    // Each edit starts a new keyword search, and search() disposes the one still
                    // pending.
                    search(s.toString())
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        // Starting zoom is 14; the locate button uses 15.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14f))
        aMap.setOnCameraChangeListener(this)
    }

    /**
     * The adapter holds the same tips list by reference, so every clear or add must be followed by
     * notifyDataSetChanged.
     */
    private val adapter by lazy {
        PositionAdapter(tips)
    }
    private val aMapLocationClient: AMapLocationClient by lazy { AMapLocationClient(this) }
    private fun initLocation() {
        val locationOption = AMapLocationClientOption()
        // Updates arrive every 5000 ms until onDestroy stops the client.
        locationOption.interval = 5000
        locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        aMapLocationClient.setLocationOption(locationOption)
        aMapLocationClient.setLocationListener { aMapLocation ->
            lat = aMapLocation.latitude
            lon = aMapLocation.longitude
            // These app-wide values and lat/lon are written on every update, even after the camera
            // stops following, so they stay current.
            SyvaliaApp.cityCode = aMapLocation.cityCode
            SyvaliaApp.cityName = aMapLocation.city
            SyvaliaApp.lat = lat
            SyvaliaApp.lon = lon
            // only the first two location updates move the map
            if (locationCount == 2) return@setLocationListener
            locationCount++
            if (SyvaliaApp.chooseCityName == SyvaliaApp.cityName) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(aMapLocation.latitude, aMapLocation.longitude)))
            } else {
                getCityLatlng(city)
            }

        }
        aMapLocationClient.startLocation()
    }

    /**
     * Filled by both getPoi and search; the item click reads it by adapter position.
     */
    val tips = ArrayList<Tip>()
    /**
     * Converts each nearby place into a Tip so the adapter shows one item type for both search
     * modes. It returns early if either coordinate is null.
     */
    fun getPoi(lat: Double?, lng: Double?) {
        if (lat == null || lng == null) return
        // Disposing the earlier subscribers keeps a slower, older result (places or keyword tips)
        // from overwriting the list.
        if (this.poiSearchDisposable != null && poiSearchDisposable?.isDisposed != true) poiSearchDisposable?.dispose()
        disposable?.dispose()
        poiSearchDisposable = object : DisposableSubscriber<PoiResult>() {
            override fun onNext(t: PoiResult?) {
                tips.clear()
                if (t != null) {
                    val list = t.pois
                    // list is the same object as t.pois, so sorting it in place by ascending
                    // distance also orders the loop below.
                    if (list.size > 1) list.sortBy { it.distance }
                    if (t.pois.isNotEmpty()) {
                        for (poi in t.pois) {
                            val tip = Tip()
                            tip.setPostion(poi.latLonPoint)
                            tip.name = poi.title
                            tip.adcode = poi.adCode
                            tip.address = poi.snippet
                            // Province, city and district names joined with no separator, e.g. "A"
                            // + "B" + "C" gives "ABC"; the item click returns this as "area".
                            tip.typeCode = poi.provinceName + poi.cityName + poi.adName
                            tips.add(tip)
                        }
                    } else {
                        Toast.makeText(this@ChooseOriginActivity, "附近无可用地点", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@ChooseOriginActivity, "附近无可用地点", Toast.LENGTH_SHORT).show()
                }
                // The chain ends in defaultScheduler, so this already runs on the UI thread.
                runOnUiThread {
                    AnimationUtil.beatingPoint(iv_center)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onError(t: Throwable?) {
                Toast.makeText(this@ChooseOriginActivity, "地址搜索失败", Toast.LENGTH_SHORT).show()
            }

            override fun onComplete() {
            }

        }
        // Empty keyword and city, with only the type code set; the bound below limits results to a
        // 10000 m radius around the given point.
        val query = PoiSearch.Query("", "190000", "")
        val poiSearch = PoiSearch(this, query)
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 10000)

        // searchPOI blocks, so it runs on the io scheduler. A null result becomes a
        // ResultException with an empty message, and a thrown exception is passed on, so either
        // one ends in the generic failure toast.
        Flowable.just(poiSearch)
                .ioScheduler()
                .flatMap {
                    try {
                        val result = it.searchPOI()
                        if (result == null) Flowable.error<PoiResult>(ResultException(""))
                        else Flowable.just(result)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Flowable.error<PoiResult>(e)
                    }
                }
                .defaultScheduler()
                .subscribe(poiSearchDisposable)

    }

    @SuppressLint("SetTextI18n")
    private fun search(keyword: String) {
        if (this.disposable != null && disposable?.isDisposed != true) disposable?.dispose()
        poiSearchDisposable?.dispose()
        val q = InputtipsQuery(keyword, city)
        val inputTips = Inputtips(this, q)
        disposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onNext(t: List<Tip>?) {
                tips.clear()
                if (t == null) {
                    tv_empty.visible()
                } else {
                    tv_empty.gone()
                    tips.addAll(t.filter {
                        //筛选掉不带定位的
                        val pos = it.point
                        // Keeps tips that have a position which is not exactly (0.0, 0.0); for
                        // example (0.0, 116.4) is kept and a null point is dropped.
                        pos != null && (pos.latitude != 0.0 || pos.longitude != 0.0)
                    }.onEach { it.typeCode = it.district })
                }
                adapter.notifyDataSetChanged()
            }

            override fun onError(t: Throwable?) {
                // A ResultException carries a message meant for the user; any other error gets the
                // generic text.
                if (t is ResultException) {
                    Toast.makeText(this@ChooseOriginActivity, t.message.toString(), Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(this@ChooseOriginActivity, "搜索出错啦！", Toast.LENGTH_SHORT).show()
            }

            override fun onComplete() {
            }

        }
        Flowable.just(inputTips)
                .ioScheduler()
                .flatMap {
                    // Any exception is swallowed, so the list stays null and is reported as the
                    // "no data" ResultException below.
                    var list: List<Tip>? = null
                    try {
                        list = it.requestInputtips()
                    } catch (e: Exception) {
                    }
                    if (list == null) Flowable.error<List<Tip>>(ResultException("没有搜索到相关数据"))
                    else Flowable.just(list)
                }
                .defaultScheduler()
                .subscribe(disposable)
    }

    override fun initClick() {
        tv_back.setOnClickListener { finish() }
        iv_location.setOnClickListener {
            // Centres on the last stored fix, which is (0.0, 0.0) before any location arrives.
            aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        }

        // Reuses this activity's launch intent as the result data, sending the tip's name and its
        // typeCode as "area".
        adapter.setOnItemClickListener { _, pos ->
            setResult(Activity.RESULT_OK, intent.putExtra("name", tips[pos].name)
                    .putExtra("area", tips[pos].typeCode)
            )
            finish()
        }

        tv_city.setOnClickListener {
            // Opens the city picker with request code 1 and "global" set to false; the answer
            // arrives in onActivityResult.
            startActivityForResult<OpenCityActivity>(1, "global" to false)
        }
        iv_clear.setOnClickListener {
            et_search.setText("")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TextureMapView needs every lifecycle event forwarded, which this and the overrides below
        // do.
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
     * Stopping location and disposing both subscribers stops any further callback from reaching
     * this activity's views once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
        disposable?.dispose()
        poiSearchDisposable?.dispose()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode is not checked, so any OK result with data sets the city. That city is used
        // by later keyword searches and is geocoded to move the camera.
        if (resultCode == Activity.RESULT_OK && data != null) {
            city = data.getStringExtra("name")
            tv_city.text = city
            getCityLatlng(city)
        }
    }

    /**
     * Chosen city name; starts from SyvaliaApp.chooseCityName and changes on each pick.
     */
    private var city = ""
    /**
     * Creates a new GeocodeSearch on each call and looks up the name with an empty city argument;
     * the answer comes back asynchronously in onGeocodeSearched.
     */
    private fun getCityLatlng(city: String) {
        val geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(this)
        val query = GeocodeQuery(city, "")
        geocodeSearch.getFromLocationNameAsyn(query)
    }
}
