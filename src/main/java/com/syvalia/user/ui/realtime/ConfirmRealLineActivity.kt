/*
 * Shows a map screen for confirming a ride on a line: the user picks a start and an end stop from
 * siteLists, sees a driving route between them and dotted walking routes from their own points,
 * and submits. Intent extras written by start() seed the fields, then HttpManager requests for
 * line detail, fare calculation and bus position feed subscriber objects built around this
 * activity. addStartStationMarker clears the map and draws the start stop; picking an end runs
 * calculate() and addEndStationMarker(), which draws the route and end marker and fits the camera.
 * siteId and endId, both 0 until chosen, are the shared state, and an end can only be picked once
 * siteId is set.
 */
package com.syvalia.user.ui.realtime

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import cn.sinata.amaplib.overlay.AMapServicesUtil
import cn.sinata.amaplib.overlay.DrivingRouteOverlay
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.ChooseRealSiteDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.SitePoint
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_confirm_real_line.*
import kotlinx.android.synthetic.main.view_start_marker.view.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

class ConfirmRealLineActivity : TransparentStatusBarActivity() {

    /**
     * Built lazily on first use, so the factory runs only after the activity exists rather than
     * during construction.
     */
    private val handler by lazy { createHandler(this) }
    private val countDialog by lazy { createCountDialog(this) }
    private val helpDialog by lazy { createHelpDialog(this) }
    /**
     * Holds the single driving overlay currently drawn, so a new route search can remove the old
     * one first.
     */
    private var route: DrivingRouteOverlay? = null
    /**
     * Dotted walking line from the end stop to the user's end point, kept so a later end choice
     * can replace it.
     */
    private var route2: Polyline? = null
    var busMarKer: Marker? = null
    private var downMarker: Marker? = null
    private var endMarker: Marker? = null
    val aMap by lazy { mapView.map }
    val siteList = ArrayList<SitePoint>()

    /**
     * Intent-backed values are read lazily, on first access after the intent is attached.
     */
    private val carNum by lazy { intent.getStringExtra("carNum") }
    private val startName by lazy { intent.getStringExtra("startName") }
    private val endName by lazy { intent.getStringExtra("endName") }
    var siteId = 0
    var endId = 0
    var siteName = ""
    var busTime = ""
    var busStartTime = ""
    var count = 1
    var isDai = 2
    var money = 0.0
    var isTu = 0
    var yu = 0

    val shiftId by lazy { intent.getIntExtra("shiftId", 0) }
    val carId by lazy { intent.getIntExtra("carId", 0) }
    val lineId by lazy { intent.getIntExtra("lineId", 0) }
    val siteLists = ArrayList<SitePoint>()

    /**
     * An absent coordinate reads as 0.0, and the drawing code below treats a latitude of 0.0 as
     * having no user point.
     */
    val startLat by lazy { intent.getDoubleExtra("startLat", 0.0) }
    val startLon by lazy { intent.getDoubleExtra("startLon", 0.0) }
    val endLat by lazy { intent.getDoubleExtra("endLat", 0.0) }
    val endLon by lazy { intent.getDoubleExtra("endLon", 0.0) }
    var stopTime = 0
    var jlStart = 0L
    var jsEnd = 0L

    private fun createHandler(a: ConfirmRealLineActivity) = CreateHandler(a)()
    private fun createCountDialog(a: ConfirmRealLineActivity) = CreateCountDialog(a)()
    private fun createHelpDialog(a: ConfirmRealLineActivity) = CreateHelpDialog(a)()
    /**
     * Each helper builds its listener around this activity and calls onClick directly with the
     * matching view, keeping the handlers in initClick to one line.
     */
    private fun qiClickListener() = ChooseStartStationClickListener(this).onClick(tv_qi)
    private fun nextClickListener() = ShowTripDetailClickListener(this).onClick(tv_next)
    private fun actionClickListener() = CreateRealOrderClickListener(this).onClick(tv_action)
    private fun calculateRequest(showToast: Boolean) = CalculateSubscriber(this, showToast, this, this)
    private fun dataRequest(showToast: Boolean) = RealLineDetailSubscriber(this, showToast, this, this)
    private fun busPositionRequest(showToast: Boolean) = BusPositionSubscriber(this, showToast, this, this)

    override fun initClick() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_qi.setOnClickListener {
            qiClickListener()
        }
        tv_zhong.setOnClickListener {
            // The end list is cut from the position just after the start stop, so without a start
            // there is nothing to offer.
            if (siteId == 0) {
                myToast("请先选择起点")
                return@setOnClickListener
            }
            chooseEndStation()
        }
        tv_next.setOnClickListener {
            nextClickListener()
        }

        tv_person.setOnClickListener {
            // Arguments are reset before every show so the dialog sees the current yu and count
            // values.
            countDialog.arguments = bundleOf(
                "yu" to yu,
                "count" to count
            )
            countDialog.show(this.supportFragmentManager, "count")
        }

        tv_help_other.setOnClickListener {
            helpDialog.show(this.supportFragmentManager, "help")
        }

        tv_action.setOnClickListener {
            actionClickListener()
        }

    }

    /**
     * Offers only the stops after the start in siteLists, then on selection stores endId, requests
     * a new fare and redraws the route.
     */
    private fun chooseEndStation() {
        val dialog = ChooseRealSiteDialog()
        // index just after the chosen start station
        var findId = 0
        siteLists.forEachIndexed { index, it ->
            if (it.id == siteId) findId = index + 1
        }

        // When the start is the last stop, findId equals the size and the list is empty. When
        // siteId is not found, findId stays 0 and every stop is offered. With 5 stops and the
        // start at index 2, findId is 3, so stops 3 and 4 are offered.
        val dataList = if (findId == siteLists.size) ArrayList<SitePoint>() else
            siteLists.subList(findId, siteLists.size)
        dialog.arguments = bundleOf("data" to dataList.map {
            it.siteName
        })
        dialog.callback = object : ChooseRealSiteDialog.Callback {
            override fun onOk(position: Int) {
                tv_zhong.text = dataList[position].siteName
                endId = dataList[position].id
                calculate()
                addEndStationMarker()
            }
        }
        dialog.show(this.supportFragmentManager, "site")
    }

    private fun calculate() {
        HttpManager.calculate(
            SyvaliaApp.cityId,
            lineId, siteId, endId
        )
            .defaultScheduler()
            .subscribe(calculateRequest(true))
    }

    /**
     * siteId must be read from the intent before getData(), because the detail request sends it.
     */
    override fun initView() {

        titleBar.gone()

        tv_start_title.text = startName
        tv_end_title.text = endName

        siteId = intent.getIntExtra("siteId", 0)

        initMap()
        // The pattern yields zero-padded text such as "03月05日". Index 3 is checked first so that
        // deleting it cannot shift index 0, giving "03月5日" and then "3月5日".
        val time = StringBuilder(toTime(System.currentTimeMillis(), "MM月dd日"))
        if (time[3].toString() == "0") time.deleteCharAt(3)
        if (time[0].toString() == "0") time.deleteCharAt(0)
        // Appends the weekday text produced by toWeek for the current time.
        time.append(toWeek(System.currentTimeMillis(), "星期"))
        tv_time.text = time.toString()
        tv_car_num.text = carNum

        getData()
        handler.sendEmptyMessage(10)
    }

    /**
     * Turns off the compass, location button, rotation, scale and zoom controls, then centres on
     * the app-wide SyvaliaApp.lat and lon until stop data moves the camera.
     */
    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false

        aMap.animateCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(
                    SyvaliaApp.lat,
                    SyvaliaApp.lon
                )
            )
        )
    }

    private fun getData() {
        HttpManager.realLineDetail(
            SyvaliaApp.cityId,
            carId, shiftId, siteId, lineId
        )
            .defaultScheduler()
            .subscribe(dataRequest(true))
    }


    /**
     * Redraws from scratch: aMap.clear() drops every marker and line already on the map, including
     * any route and walking line, before the start stop is drawn again.
     */
    fun addStartStationMarker() {
        aMap.clear()
        val v = layoutInflater.inflate(R.layout.view_start_marker, null)
        v.tv_name.text = siteName
        siteLists.forEach {
            if (it.id == siteId) {
                aMap.addMarker(
                    MarkerOptions()
                        .position(LatLng(it.lat, it.lon))
                        .icon(BitmapDescriptorFactory.fromView(v))
                )

                // With a user start point, a walking route goes from it to the stop with isEnd
                // false, so that line is not tracked and only the next clear() removes it.
                if (startLat != 0.0) {
                    calculateWalkRoute(
                        LatLonPoint(startLat, startLon),
                        LatLonPoint(it.lat, it.lon), false
                    )

                    aMap.addMarker(
                        MarkerOptions()
                            .position(
                                LatLng(
                                    if (startLat != 0.0) startLat else it.lat,
                                    if (startLon != 0.0) startLon else it.lon
                                )
                            )
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.origins))
                    )
                } else {
                    // Without a user start point, the camera just centres on the start stop.
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(it.lat, it.lon)))
                }
            }
        }
    }

    /**
     * Finds the indices of the start and end stops, asks for a driving route through every stop
     * between them, marks the end stop and zooms to fit.
     */
    private fun addEndStationMarker() {
        var s = 0
        var e = 0
        // Both indices default to 0 when an id is absent. Because the end picker only offers stops
        // after the start, e normally lies past s.
        for (it in 0 until siteLists.lastIndex + 1) {
            if (siteLists[it].id == siteId) s = it
            else if (siteLists[it].id == endId) e = it
        }
        val drivingStart =
            LatLonPoint(siteLists[s].lat, siteLists[s].lon)
        val drivingEnd = LatLonPoint(
            siteLists[e].lat, siteLists[e].lon
        )

        // Inclusive of both ends: with s = 2 and e = 5 the waypoints are stops 2, 3, 4 and 5, so
        // the drive follows the line's stops in order.
        val throughList = siteLists.subList(s, e + 1)

        calculateRoute(drivingStart, drivingEnd,
            throughList.map { LatLonPoint(it.lat, it.lon) }
        )

        val v = layoutInflater.inflate(R.layout.view_other_marker, null)
        v.tv_name.text = siteLists[e].siteName.toString()
        // The previous end marker is removed first so that changing the end leaves only one
        // drop-off marker.
        if (null != downMarker) downMarker!!.remove()
        downMarker = aMap.addMarker(
            MarkerOptions()
                .position(LatLng(siteLists[e].lat, siteLists[e].lon))
                .icon(BitmapDescriptorFactory.fromView(v))
        )


        // The walking query runs from the user's end point to the stop, and the default isEnd true
        // makes it replace any earlier end walking line.
        if (endLat != 0.0) {
            calculateWalkRoute(
                LatLonPoint(endLat, endLon),
                LatLonPoint(siteLists[e].lat, siteLists[e].lon)
            )

            if (null != endMarker) endMarker!!.remove()
            endMarker = aMap.addMarker(
                MarkerOptions()
                    .position(
                        LatLng(
                            if (endLat != 0.0) endLat else siteLists[e].lat,
                            if (endLon != 0.0) endLon else siteLists[e].lon
                        )
                    )
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.terminus))
            )
        }

        val a = LatLngBounds.builder()
            .include(LatLng(siteLists[s].lat, siteLists[s].lon))
            .include(LatLng(siteLists[e].lat, siteLists[e].lon))

        // User points are added to the bounds only when both start and end exist, so the camera
        // frames the stops alone otherwise.
        if (startLat != 0.0 && endLat != 0.0) {
            a.include(LatLng(startLat, startLon))
                .include(LatLng(endLat, endLon))
        }


        // Fits the bounds inside the four pixel paddings passed, leaving room for the panels drawn
        // over the map.
        aMap.animateCamera(
            CameraUpdateFactory.newLatLngBoundsRect(
                a.build(), 100, 100, 300, 800
            )
        )

    }

    /**
     * Runs an asynchronous AMap driving search with the stops as waypoints and draws the first
     * returned path as a green overlay.
     */
    private fun calculateRoute(
        startPoint: LatLonPoint, endPoint: LatLonPoint,
        throughList: List<LatLonPoint>
    ) {
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        //构造 DriveRouteQuery 类。
        val query = RouteSearch.DriveRouteQuery(
            fromAndTo, RouteSearch.DRIVING_SINGLE_DEFAULT,
            throughList, null, ""
        )
        //构造 RouteSearch 类，传入上下文 Context 参数。
        val routeSearch = RouteSearch(this)
        // The result comes back through the listener set below, and a new RouteSearch is created
        // on every call.
        routeSearch.calculateDriveRouteAsyn(query)

        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, rCode: Int) {
                //解析result获取驾车规划结果列表。
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {

                    // The old overlay is removed only on a successful search, so after a failed
                    // one the previous route stays on screen.
                    route?.removeFromMap()
                    if (driveRouteResult?.paths != null) {
                        // Only the first path is drawn, and no node icons are shown, so only the
                        // line and its endpoints appear.
                        if (driveRouteResult.paths.size > 0) {
                            val drivePath = driveRouteResult.paths[0]

                            route = DrivingRouteOverlay(
                                this@ConfirmRealLineActivity, aMap,
                                drivePath, driveRouteResult.startPos,
                                driveRouteResult.targetPos, throughList
                            )
                            route?.setNodeIconVisibility(false)
                            route?.addToMap(Color.parseColor("#00BF30"))
                        }
                    }

                }
            }

            override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {
            }

            override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {
            }

            override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {
            }
        })

    }

    /**
     * Returns early while siteId is 0 or siteName is empty, so no position request goes out
     * without a chosen stop.
     */
    fun getBusPosition() {
        if (siteId == 0 || siteName.isEmpty()) return
        HttpManager.realBusposition(lineId, siteId, carId)
            .defaultScheduler()
            .subscribe(busPositionRequest(true))
    }

    /**
     * Runs an asynchronous walking search and draws the first path as a dotted blue line. isEnd
     * chooses whether the line is kept in route2 for later replacement.
     */
    private fun calculateWalkRoute(startPoint: LatLonPoint, endPoint: LatLonPoint, isEnd: Boolean = true) {
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        //构造 WalkRouteQuery 类。
        val query = RouteSearch.WalkRouteQuery(fromAndTo)
        //构造 RouteSearch 类，传入上下文 Context 参数。
        val routeSearch = RouteSearch(this)
        routeSearch.calculateWalkRouteAsyn(query)

        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {
            }

            override fun onWalkRouteSearched(walkRouteResult: WalkRouteResult?, rCode: Int) {
                //解析result获取步行规划结果列表。
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {

                    val poly = PolylineOptions()
                        .width(20f)
                        .color(Color.parseColor("#2D62FF"))
                        .setDottedLine(true).setDottedLineType(PolylineOptions.DOTTEDLINE_TYPE_CIRCLE)

                    if (walkRouteResult?.paths != null) {
                        if (walkRouteResult.paths.isNotEmpty()) {
                            val drivePath = walkRouteResult.paths[0]
                            // A path is split into steps, and their polylines are joined in order
                            // into one continuous dotted line.
                            drivePath.steps.forEach {
                                poly.addAll(AMapServicesUtil.convertArrList(it.polyline))
                            }


                            if (isEnd) {

                                route2?.remove()
                                route2 = aMap.addPolyline(poly)
                            } else {
                                aMap.addPolyline(poly)
                            }

                        }
                    }

                }
            }

            override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {
            }

            override fun onRideRouteSearched(p0: RideRouteResult?, p1: Int) {
            }
        })

    }

    override fun setContentView(): Int = R.layout.activity_confirm_real_line

    /**
     * AMap's MapView must receive each of these lifecycle calls to create, draw, pause, save and
     * release the map. mapView is used only after super.onCreate.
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

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with request code 1 are passed to the help dialog, and other codes go only to
        // the base class.
        if (requestCode == 1)
            helpDialog.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        /**
         * The optional parameters default to null. A null coordinate extra then reads as 0.0
         * through getDoubleExtra, which the screen treats as having no user point.
         */
        fun start(
            act: BaseActivity,
            shiftId: Int,
            siteId: Int,
            startName: String,
            endName: String,
            carId: Int,
            lineId: Int,
            startNameInput: String? = null,
            endNameInput: String? = null,
            startLat: Double? = null,
            startLon: Double? = null,
            endLat: Double? = null,
            endLon: Double? = null,
            jlStart: Long? = null,
            jlEnd: Long? = null
        ) {
            act.startActivity<ConfirmRealLineActivity>(
                "shiftId" to shiftId,
                "siteId" to siteId,
                "startName" to startName,
                "endName" to endName,
                "carId" to carId,
                "lineId" to lineId,
                "startNameInput" to startNameInput,
                "endNameInput" to endNameInput,
                "startLat" to startLat,
                "startLon" to startLon,
                "endLat" to endLat,
                "endLon" to endLon,
                "jlStart" to jlStart,
                "jlEnd" to jlEnd
            )
        }
    }

}
