/*
 * Shows one taxi order on a map and keeps the screen in step with that order's state. getData
 * loads the order by the intent's id, stores it in order and calls setStateUI. Trip events from
 * the application listener filter on that id, fetch the order again when its state changes, and
 * move the driver marker, the pickup marker and the route. A Handler runs two timers that post
 * themselves again every second: message 0 shows how long the user has waited for a reply, and
 * message 1 shows how long it has been since the driver arrived. The activity passes its lifecycle
 * calls on to mapView and releases the listener and timers in onDestroy.
 */
package com.syvalia.user.ui.taxi

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView

import cn.sinata.amaplib.overlay.DrivingRouteOverlay
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.rxutils.ResultDataSubscriber

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.google.gson.JsonObject
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.interfaces.TripStateChangedListener
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_trip.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class TripActivity : TransparentStatusBarActivity(), Handler.Callback, TripStateChangedListener {

    /**
     * Falls back to 0 when the extra is absent. Every request and every event filter in this
     * screen uses this value.
     */
    private val id: Int by lazy {
        intent.getIntExtra("id", 0)
    }
    /**
     * Resolved on first access, so mapView must already be in the layout by then. onCreate first
     * touches it after super.onCreate.
     */
    private val aMap: AMap by lazy {
        mapView.map
    }

    private val app: SyvaliaApp by lazy {
        application as SyvaliaApp
    }

    /**
     * Uses this activity as its callback, so every message goes to handleMessage.
     */
    private val handler by lazy {
        Handler(this)
    }

    /**
     * Fetches the order again rather than reading the event, so setStateUI always works from the
     * server's current copy.
     */
    override fun onResponse() {
        getData()
    }

    override fun onWaitingResponse(latLng: LatLng) {

    }

    override fun onDriverArrived(order: TaxiOrder) {

    }

    override fun onWaitingDriver(order: TaxiOrder) {

    }

    /**
     * Events for other order ids are ignored. getData runs only when the state differs, so a
     * stream of position updates causes no network calls. While this.order is still null its state
     * reads as null, so any event for this id triggers a fetch.
     */
    override fun onTripping(order: TaxiOrder) {
        if (order.id == id) {
            if (order.state != this.order?.state) {
                getData()
            }
            tv_state.visible()
            if (order.state in 3..4) {
                tv_state.text =
                        String.format(
                            "司机接单，距预约地点%.2f公里，预计%d分钟到达",
                            order.distance / 1000, order.arrivalTime
                        )
                // The route runs from the event's pickup point to the driver's current position,
                // so it does not wait for getData to load this.order.
                calculateRoute(
                    LatLonPoint(order.startLat, order.startLon),
                    LatLonPoint(order.lat, order.lon)
                )
            } else if (order.state == 5) {
                // The route is cleared and arriveTime is copied onto the loaded order, because
                // message 1 counts from that field. If this.order is still null, nothing is copied
                // and handleMessage drops message 1 at its null check.
                route?.removeFromMap()
                this.order?.arriveTime = order.arriveTime
                // The hasMessages check keeps a single message-1 chain when state-5 events keep
                // arriving.
                if (!handler.hasMessages(1)) {
                    handler.sendEmptyMessage(1)
                }
            }
            // This runs for every event that matches this id, whatever its state. The camera
            // frames the driver and the pickup point with 400 pixels of padding.
            setDriverMarker(LatLng(order.lat, order.lon))
            setEndMarker(LatLng(order.startLat, order.startLon), "出发地")
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.builder()
                        .include(LatLng(order.lat, order.lon))
                        .include(LatLng(order.startLat, order.startLon)).build(), 400
                )
            )
        }
    }

    /**
     * Hands the same id to OrderDetailActivity and closes this screen.
     */
    override fun onTripFinished(order: TaxiOrder) {
        if (order.id == id) {
            startActivity<OrderDetailActivity>("id" to id)
            finish()
        }
    }

    override fun onNoResponse() {
        // Offers to keep waiting or to cancel. Both server calls close the progress dialog on
        // success and on error. Only a successful cancel closes the activity.
        val tipDialog = TipDialog().apply {
            val bundle = bundleOf(
                "msg" to "附近暂无司机接单，\n您是否继续等待？",
                "ok" to "继续等待",
                "cancel" to "取消"
            )
            arguments = bundle
            setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    HttpManager.waitePush(this@TripActivity.id)
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<String>(this@TripActivity) {
                            override fun onSuccess(msg: String?, data: String?) {
                                dismissDialog()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                dismissDialog()
                            }

                            override fun isShowToast(): Boolean = true
                        })
                }

                override fun onCancel() {
                    HttpManager.cancelTaxiOrder(this@TripActivity.id)
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<JsonObject>(this@TripActivity) {
                            override fun onSuccess(msg: String?, data: JsonObject?) {
                                finish()
                                dismissDialog()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                dismissDialog()
                            }

                            override fun isShowToast(): Boolean = true
                        })
                }

            })
        }
        tipDialog.show(supportFragmentManager, "noResponse")
    }

    /**
     * Always returns true, so each message counts as handled. While order is null a message is
     * used up without being posted again, which ends that timer chain.
     */
    override fun handleMessage(msg: Message?): Boolean {
        order ?: return true
        when (msg?.what) {
            0//设置等待应答的文字
            -> {
                val position = LatLng(order!!.startLat, order!!.startLon)

                // addTime is compared with currentTimeMillis, so it is read as epoch milliseconds.
                // For example, 125000 ms elapsed gives time = 125, which prints as 02:05.
                val time =
                    (System.currentTimeMillis() - order!!.addTime.toLong()) / 1000
                setWaiteMarker(
                    position,
                    String.format(
                        "正在为您呼叫，请耐心等待%02d:%02d",
                        time / 60,
                        time % 60
                    )
                )
                // Posts itself again one second later. setStateUI stops this chain for states 3
                // and 4, and onDestroy also stops it.
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1//设置到达上车点后的等待时间
            -> {
                // Unlike message 0, time here stays in milliseconds and the format divides it. For
                // example, 65000 prints as 01:05.
                val time: Long = System.currentTimeMillis() - order!!.arriveTime.toLong()
                tv_state.text = String.format(
                    "司机到达预约地点，已等您 %02d:%02d",
                    time / 1000 / 60,
                    time / 1000 % 60
                )
                // Only onDestroy removes this chain.
                handler.sendEmptyMessageDelayed(1, 1000)
                Log.e("mmp", "handleMessage:1")
            }
        }
        return true
    }

    /**
     * The three markers are created on the first set call and then reused and moved.
     */
    private var waiteMarker: Marker? = null

    private var endMarker: Marker? = null

    private var driverMarker: Marker? = null

    /**
     * At most one overlay is kept. calculateRoute replaces it, and state 5 removes it.
     */
    private var route: DrivingRouteOverlay? = null

    /**
     * A new icon is inflated only when a title is given or no marker exists yet. A call without a
     * title on an existing marker moves it but keeps its label.
     */
    private fun setWaiteMarker(latLon: LatLng, title: CharSequence = "") {
        val bitmapDescriptor =
            if (title.isNotEmpty() || waiteMarker == null) {
                BitmapDescriptorFactory.fromView(
                    layoutInflater.inflate(R.layout.layout_waite_marker, null, false)
                        .apply {
                            findViewById<TextView>(R.id.tv_content).apply {
                                if (title.isEmpty()) {
                                    text = ""
                                } else {
                                    text = title
                                }
                            }
                        }
                )
            } else null

        // also binds to the addMarker result, so its non-local return runs only when a marker was
        // just created. An existing marker skips to the repositioning below.
        waiteMarker ?: aMap.addMarker(MarkerOptions().apply {
            position(latLon)
            icon(bitmapDescriptor)
        }).also {
            waiteMarker = it
            return
        }
        waiteMarker!!.position = latLon
        if (bitmapDescriptor != null) {
            waiteMarker?.setIcon(bitmapDescriptor)
        }
    }

    /**
     * The car icon is set once, when the marker is created. Later calls only move the marker.
     */
    private fun setDriverMarker(latLon: LatLng) {
        if (driverMarker == null) {
            val bitmap =
                BitmapDescriptorFactory.fromResource(R.mipmap.location_car)
            driverMarker = aMap.addMarker(MarkerOptions().apply {
                position(latLon)
                icon(bitmap)
            })
        } else {
            driverMarker?.position = latLon
        }
    }

    /**
     * Same create-then-move pattern as setWaiteMarker, but with a different layout. onTripping
     * uses it to mark the pickup point.
     */
    private fun setEndMarker(latLon: LatLng, title: CharSequence = "") {
        val bitmapDescriptor =
            if (title.isNotEmpty() || endMarker == null) {
                BitmapDescriptorFactory.fromView(
                    layoutInflater.inflate(R.layout.marker_driver, null, false)
                        .apply {
                            findViewById<TextView>(R.id.tv_content).apply {
                                if (title.isEmpty()) {
                                    text = ""
                                } else {
                                    text = title
                                }
                            }
                        }
                )
            } else null

        endMarker ?: aMap.addMarker(MarkerOptions().apply {
            position(latLon)
            icon(bitmapDescriptor)
        }).also {
            endMarker = it
            return
        }
        endMarker!!.position = latLon
        if (bitmapDescriptor != null) {
            endMarker?.setIcon(bitmapDescriptor)
        }
    }

    override fun setContentView(): Int = R.layout.activity_trip

    /**
     * Recentres on the position held in SyvaliaApp. The call button does nothing until an order
     * has loaded.
     */
    override fun initClick() {
        iv_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(SyvaliaApp.lat, SyvaliaApp.lon)))
        }
        iv_call.setOnClickListener {
            order ?: return@setOnClickListener
            callPhone(order!!.phone)
        }
    }

    /**
     * Stays null until the first successful getData. The handler, the call button and cancel all
     * read it.
     */
    var order: TaxiOrder? = null

    /**
     * The listener registered here is removed in onDestroy.
     */
    override fun initView() {
        getData()
        titleBar.addRightButton("取消订单", 0, View.OnClickListener {
            // Cancels only while the button still shows this exact text.
            if (titleBar.getRightButton(0)?.text == "取消订单") {
                cancel()
            }
        })
        app.addTripStateListener(this)
    }

    fun setStateUI() {
        // States not listed here leave the UI unchanged. Each call in state 2 posts another
        // message 0.
        when (order?.state) {
            2/*等待应答*/ -> {
                setTitle("等待应答")
                tv_start.text = order?.startName
                tv_end.text = order?.endName
                handler.sendEmptyMessage(0)
            }
            // Removes the waiting marker and stops the message-0 timer before showing the driver
            // panel.
            3, 4/*接单*/ -> {
                setTitle("等待接驾")
                waiteMarker?.remove()
                handler.removeMessages(0)
                setDriverData()
            }
            5/*到达上车点*/ -> {
                route?.removeFromMap()
                setTitle("等待上车")
                setDriverData()
            }
        }
    }

    /**
     * Hides the waiting panel and fills the driver panel from order. With a null order the fields
     * receive nulls.
     */
    private fun setDriverData() {
        ll_waite.gone()
        cl_tripping.visible()
        iv_head.setImageURI(order?.headImg)
        tv_name.text = order?.name
        tv_car_num.text = order?.carNum
        tv_car_info.text = order?.carType
        tv_score.text = order?.evaluateScore
        tv_count.text = "${order?.totalOrders}单"
        tv_start_1.text = order?.startName
        tv_end_1.text = order?.endName
    }

    /**
     * A successful reply with null data keeps the previous order and UI. The progress dialog is
     * closed on both paths.
     */
    private fun getData() {
        HttpManager.taxiOrder(id)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<TaxiOrder>(this) {
                override fun onSuccess(msg: String?, data: TaxiOrder?) {
                    data?.let {
                        order = data
                        setStateUI()
                    }
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

                override fun isShowToast(): Boolean = true
            })

    }

    /**
     * While the order is in state 2, the user only confirms in a dialog. In any other state, or
     * when order is null, CancelOrderActivity opens with request code 1, and onActivityResult
     * handles its answer.
     */
    private fun cancel() {
        if (order != null && order?.state == 2) {
            val tipDialog = TipDialog().apply {
                arguments =
                        bundleOf("msg" to "您确定要取消该订单吗？", "ok" to "确定取消", "cancel" to "不取消")
                setCallback(object : TipDialog.OnClickCallback {
                    override fun onOk() {
                        HttpManager.cancelTaxiOrder(this@TripActivity.id)
                            .defaultScheduler()
                            .subscribe(object :
                                ResultDataSubscriber<JsonObject>(this@TripActivity) {
                                override fun onSuccess(msg: String?, data: JsonObject?) {
                                    finish()
                                    dismissDialog()
                                }

                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }

                                override fun isShowToast(): Boolean = true
                            })
                    }

                    override fun onCancel() {

                    }
                })
            }
            tipDialog.show(supportFragmentManager, "cancel")
        } else {
            startActivityForResult<CancelOrderActivity>(1, "id" to id)
        }
    }

    /**
     * Only request code 1 is handled. RESULT_OK opens the order details with the returned money,
     * RESULT_FIRST_USER just closes, and any other result keeps this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // money is null only when data is null. A missing extra gives 0.0.
                    val money = data?.getDoubleExtra("money", 0.0)
                    startActivity<OrderDetailActivity>(
                        "id" to id,
                        "money" to money
                    )
                    finish()
                }
                Activity.RESULT_FIRST_USER -> {
                    finish()
                }
            }
        }
    }

    /**
     * Runs an asynchronous driving-route query. A success code first removes the old overlay, then
     * draws the first path in green with node icons hidden, so a success with no paths leaves no
     * route at all. A failure code leaves the old overlay in place.
     */
    private fun calculateRoute(
        startPoint: LatLonPoint,
        endPoint: LatLonPoint
    ) {
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        val driveRouteQuery = RouteSearch.DriveRouteQuery(
            fromAndTo, RouteSearch.DrivingDefault,
            null, null, ""
        )// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        val routeSearch = RouteSearch(this)
        routeSearch.calculateDriveRouteAsyn(driveRouteQuery)// 异步路径规划驾车模式查询
        routeSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onDriveRouteSearched(result: DriveRouteResult?, rCode: Int) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    route?.removeFromMap()
                    if (result != null && result.paths != null
                        && result.paths.size > 0
                    ) {
                        val drivePath = result.paths[0]
                        route = DrivingRouteOverlay(
                            this@TripActivity, aMap, drivePath,
                            result.startPos,
                            result.targetPos
                        )
                        route!!.setNodeIconVisibility(false)
                        route!!.addToMap(Color.parseColor("#00BF30"))
                    }
                }
            }

            override fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int) {
            }

            override fun onBusRouteSearched(result: BusRouteResult?, rCode: Int) {
            }

            override fun onRideRouteSearched(result: RideRouteResult?, rCode: Int) {
            }

        })
    }

    /**
     * mapView.onCreate needs the saved state so the map can restore itself. The camera then zooms
     * to 15 and centres on the stored position.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapView.onCreate(savedInstanceState)
        aMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            aMap.uiSettings.isZoomInByScreenCenter = true
        }
        aMap.animateCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(SyvaliaApp.lat, SyvaliaApp.lon)))
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Both timer chains are removed so they stop posting messages after the activity is destroyed.
     */
    override fun onDestroy() {
        mapView.onDestroy()
        app.removeTripStateListener(this)
        handler.removeMessages(0)
        handler.removeMessages(1)
        super.onDestroy()
    }
}
