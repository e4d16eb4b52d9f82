/*
 * Shows the details of one ticket order over an AMap map and lets the user call the driver or open
 * the QR code. initView sets up the map controls and asks for the details, picking the real-time
 * or city-country request from an intent flag. calculateRoute and calculateWalkRoute start route
 * searches whose callbacks draw onto aMap. The embedded MapView is kept running by forwarding each
 * lifecycle callback to it. Back navigation goes to MainActivity instead of the default handling.
 */
package com.syvalia.user.ui.ticket

import android.graphics.Color
import android.os.Bundle
import android.view.View

import cn.sinata.amaplib.overlay.AMapServicesUtil
import cn.sinata.amaplib.overlay.DrivingRouteOverlay
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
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
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_ticket_detail.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

class TicketDetailActivity : TransparentStatusBarActivity() {

    /**
     * Resolved on first access, which in this class happens in initMap during initView; it reads
     * the map from the layout's mapView.
     */
    internal val aMap: AMap by lazy { mapView.map }

    /**
     * Built once, on first show, so its message keeps the phone value from that moment, while onOk
     * reads phone at the time of the tap.
     */
    private val callDialog: TipDialog by lazy {
        val dialog = TipDialog()
        dialog.arguments = bundleOf("msg" to "确认拨打电话\n$phone")
        dialog.setCallback(object : TipDialog.OnClickCallback {
            override fun onOk() {
                callPhone(phone)
            }

            override fun onCancel() {
            }
        })
        dialog
    }

    /**
     * Order id from the intent, or 0 when it is absent; it feeds the detail query, the QR screen
     * and the getTuiFl request.
     */
    internal val id by lazy { intent.getIntExtra("id", 0) }
    /**
     * Empty until it is set elsewhere; while it is empty, the contact button does nothing.
     */
    var phone = ""
    //实时票务
    internal val realTime by lazy { intent.getBooleanExtra("realTime", false) }

    internal var busMarKer: Marker? = null
    internal var num = 0

    override fun initClick() {
        tv_qr.setOnClickListener {
            // The QR screen receives the id as a string under the key orderNum.
            startActivity<TicketQrCodeActivity>("orderNum" to id.toString())
        }
        tv_cancel.setOnClickListener { getTuiFl() }
    }

    override fun initView() {
        setTitle("订单详情")
        titleBar.addRightButton("联系司机", 0, View.OnClickListener {
            if (phone.isNotEmpty())
                callDialog.show(supportFragmentManager, "call")
        })
        initMap()
        getData()
    }

    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
    }

    /**
     * MapView must get each lifecycle callback from its host; these overrides forward create,
     * resume, pause, low memory, destroy and state saving.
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

    /**
     * 查询详情
     */
    internal fun getData() {
        // Each branch pairs its request with a matching subscriber type and passes it this
        // activity three times plus true.
        if (realTime) {
            HttpManager.realTimeTicketDetail(id).defaultScheduler()
                    .subscribe(TicketDetailSubscriber(this, true, this, this))
        } else {
            HttpManager.cityCountryTicketDetail(id).defaultScheduler()
                    .subscribe(CityCountryTicketDetailSubscriber(this, true, this, this))
        }
    }


    /**
     * 计算路线
     */
    internal fun calculateRoute(startPoint: LatLonPoint, endPoint: LatLonPoint, throughList: List<LatLonPoint>,
                                searchListener: RouteSearch.OnRouteSearchListener) {
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        // Uses the default single-route driving strategy with throughList as waypoints; the last
        // two arguments give no avoid areas and an empty avoid road.
        val query = RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DRIVING_SINGLE_DEFAULT, throughList, null, "")
        // A new RouteSearch is made on each call, so each search reports only to the listener
        // given here.
        val routeSearch = RouteSearch(this)
        routeSearch.calculateDriveRouteAsyn(query)
        routeSearch.setRouteSearchListener(searchListener)
    }

    /**
     * Current driving overlay; DriveRouteListener removes it before assigning a new one, so at
     * most one from that listener stays drawn.
     */
    internal var route2: DrivingRouteOverlay? = null


    /**
     * 计算路线
     */
    internal fun calculateWalkRoute(startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        val query = RouteSearch.WalkRouteQuery(fromAndTo)
        val routeSearch = RouteSearch(this)
        routeSearch.calculateWalkRouteAsyn(query)
        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {

            }

            override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {
            }

            override fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int) {
            }

            override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {
                // A failed search draws nothing.
                if (errorCode == AMapException.CODE_AMAP_SUCCESS)
                    PolylineOptions().width(20f).color(Color.parseColor("#2D62FF")).setDottedLine(true).setDottedLineType(PolylineOptions.DOTTEDLINE_TYPE_CIRCLE).run {
                        // Only the first path is drawn: each step's polyline is converted and
                        // appended in order, so the dotted line runs from start to end. The
                        // polyline is not stored, so each call adds another line to the map.
                        if (result?.paths?.isNotEmpty() == true) {
                            result.paths[0]?.steps?.forEach {
                                addAll(AMapServicesUtil.convertArrList(it?.polyline))
                            }
                            aMap.addPolyline(this)
                        }
                    }
            }
        })
    }


    private fun getTuiFl() {
        HttpManager.tuiFl(id).defaultScheduler().subscribe(TicketDetailGetTuiFlRequest(this, true, this, this))
    }


    override fun setContentView() = R.layout.activity_ticket_detail

    override fun onBackPressed() {
        // Switches the main screen to tab index 2 when that instance exists, then starts
        // MainActivity; super.onBackPressed is not called.
        SyvaliaApp.mainActivity?.switchTab(2)
        startActivity<MainActivity>()
    }
}
