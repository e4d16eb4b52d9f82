/*
 * Shows a bus-trip confirmation screen: it reads the chosen shift, stops, times and price from the
 * launching intent, fills the labels, and draws the line on an AMap view. The companion start
 * method packs every value into intent extras, and the lazy fields read each one back once, on
 * first use. initView fetches the line points through LinePointsSubscriber and, for real-time
 * trips, starts the handler that repeatedly calls getBusPosition. Passenger details come back from
 * InputPassengerActivity under request code 2, and onActivityResult then submits either a
 * real-time order or a city/country order. The internal fields are shared with the subscribers and
 * factories, which receive this activity.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import cn.sinata.amaplib.overlay.AMapServicesUtil
import cn.sinata.amaplib.overlay.DrivingRouteOverlay
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek
import cn.sinata.xldutils.visible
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
import com.syvalia.user.dialog.ForOhterBuyDialog
import com.syvalia.user.dialog.SetPersonCountDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_confirm_line.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Holds trip parameters, the passenger count and the map overlays for one booking; most values are
 * fixed by the intent for the life of the screen.
 */
class ConfirmLineActivity : TransparentStatusBarActivity() {

    // Polls the real-time bus position
    private val handler by lazy { HandlerFactory(this)() }
    /**
     * Each dialog is built once and reused; the count dialog gets fresh arguments every time it
     * opens.
     */
    private val countDialog: SetPersonCountDialog by lazy { CountDialogFactory(this)() }
    private val helpDialog: ForOhterBuyDialog by lazy { HelpDialogFactory(this)() }

    /**
     * Resolved lazily so mapView is read only after the content view exists.
     */
    internal val aMap: AMap by lazy { mapView.map }
    /**
     * Each extra is read once, on first access; a missing Long, Int or Double extra gives 0, and a
     * missing String extra gives null.
     */
    private val time: Long by lazy { intent.getLongExtra("time", 0L) }
    private val carNum by lazy { intent.getStringExtra("carNum") }
    private val startName by lazy { intent.getStringExtra("startName") }
    private val endName by lazy { intent.getStringExtra("endName") }
    internal val siteName by lazy { intent.getStringExtra("siteName") }
    private val type by lazy { intent.getStringExtra("type") }
    private val yjddsc by lazy { intent.getStringExtra("yjddsc") }
    private val isTu: Boolean by lazy {
        intent.getBooleanExtra("isTu", false)
    }
    private val money: Double by lazy { intent.getDoubleExtra("money", 0.0) }
    /**
     * Starts at 1 and is sent as "count" to the count dialog, to InputPassengerActivity and as num
     * in both order requests.
     */
    internal var count = 1
    /**
     * Starts at 2; while it is 2, both order requests send lxPhone as null instead of the
     * help-other label text.
     */
    internal var isDai = 2

    internal val realTime: Boolean by lazy { intent.getBooleanExtra("realTime", false) }
    private val shiftId: Int by lazy { intent.getIntExtra("shiftId", 0) }
    private val mbShiftId: Int by lazy { intent.getIntExtra("mbShiftId", 0) }
    private val siteId: Int by lazy { intent.getIntExtra("siteId", 0) }
    private val endSiteId: Int by lazy { intent.getIntExtra("endSiteId", 0) }
    private val stopTime: Int by lazy { intent.getIntExtra("stopTime", 0) }
    private val yu: Int by lazy { intent.getIntExtra("yu", 0) }
    private val carId: Int by lazy { intent.getIntExtra("carId", 0) }
    private val lineId: Int by lazy { intent.getIntExtra("lineId", 0) }
    private val startTime by lazy { intent.getStringExtra("startTime") }
    internal val yjddTime by lazy { intent.getStringExtra("yjddTime") }
    private val endTime by lazy { intent.getStringExtra("endTime") }

    /**
     * Start as null and are not assigned in this file; they are internal so that other classes in
     * this module can set and reuse them.
     */
    internal var busMarKer: Marker? = null
    internal var route: DrivingRouteOverlay? = null
    internal var route2: DrivingRouteOverlay? = null

    /**
     * Overwritten in initView from the start/end extras and left at 0.0 when an extra is missing.
     */
    internal var startLat: Double = 0.0
    internal var startLon: Double = 0.0
    internal var endLat: Double = 0.0
    internal var endLon: Double = 0.0

    override fun setContentView() = R.layout.activity_confirm_line

    override fun initClick() {

        tv_person.setOnClickListener {
            // Arguments are rebuilt on every click so the dialog sees the current count and the
            // remaining-seat value yu.
            countDialog.arguments = bundleOf("yu" to yu, "count" to count)
            countDialog.show(supportFragmentManager, "count")
        }
        tv_help_other.setOnClickListener {
            helpDialog.show(supportFragmentManager, "help")
        }
        tv_action.setOnClickListener {
            // Disabled before launching so a second tap cannot open the passenger screen twice;
            // only a cancelled or empty result in onActivityResult enables it again.
            tv_action.isEnabled = false
            // Request code 2 must match the branch in onActivityResult that places the order.
            startActivityForResult<InputPassengerActivity>(2, "count" to count)
        }
    }

    override fun initView() {
        title = "确认线路"

        startLat = intent.getDoubleExtra("startLat", 0.0)
        startLon = intent.getDoubleExtra("startLon", 0.0)
        endLat = intent.getDoubleExtra("endLat", 0.0)
        endLon = intent.getDoubleExtra("endLon", 0.0)

        initMap()
        getLinePoints()


        // Leading zeros are removed from the day and the month. For example, "03月05日" loses index
        // 3 to give "03月5日", then index 0 to give "3月5日". The day is checked first because
        // deleting the month's zero first would shift the day digit to index 2.
        val timeStr = StringBuilder(time.toTime("MM月dd日"))
        if (timeStr[3].toString() == "0") {
            timeStr.deleteCharAt(3)
        }
        if (timeStr[0].toString() == "0") {
            timeStr.deleteCharAt(0)
        }
        // The text returned by toWeek for the departure timestamp is appended directly, without a
        // separator.
        timeStr.append(time.toWeek("星期"))
        tv_time.text = timeStr.toString()

        tv_car_num.text = carNum

        // For a through-stop trip, the boarding stop siteName takes the start label, and the
        // line's origin startName is shown separately.
        if (isTu) {
            tv_past.visible()
            tv_start.text = siteName
            tv_origin.text = startName
            tv_origin.visible()
            tv_start_time.text = yjddTime
        } else {
            tv_start.text = startName
            tv_start_time.text = yjddTime
        }

        tv_end.text = endName
        tv_end_time.text = endTime

        tv_type.text = type

        // The Double is printed with Kotlin's default formatting, so 12.5 becomes "￥12.5元" and
        // 12.0 becomes "￥12.0元".
        tv_money.text = "￥${money}元"


        // Message 10 is what starts the handler's real-time polling.
        if (realTime) {
            handler.sendEmptyMessage(10)
        }
    }


    /**
     * Turns off the compass, location button, rotation, scale and zoom controls so the map is only
     * a view of the route.
     */
    private fun initMap() {
        aMap.uiSettings.isCompassEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isScaleControlsEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
    }

    /**
     * Requests the points of line shift mbShiftId between the boarding stop siteId and the
     * alighting stop endSiteId; LinePointsSubscriber receives this activity to draw the result.
     */
    private fun getLinePoints() {
        HttpManager
                .linePoints(mbShiftId, siteId, endSiteId)
                .defaultScheduler()
                .subscribe(LinePointsSubscriber(this, true, this, this))
    }


    /**
     * Each call builds its own RouteSearch, and the drive result goes to the caller's listener
     * rather than one defined here.
     */
    internal fun calculateRoute(startPoint: LatLonPoint, endPoint: LatLonPoint, throughList: List<LatLonPoint>, searchListener: RouteSearch.OnRouteSearchListener) {
        //开始搜索路径规划方案
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        // throughList supplies the passed-by points, so the planned drive goes through the line's
        // stops rather than taking the shortest road.
        val query = RouteSearch.DriveRouteQuery(fromAndTo, 0, throughList, null, "")
        val routeSearch = RouteSearch(this)
        routeSearch.calculateDriveRouteAsyn(query)
        routeSearch.setRouteSearchListener(searchListener)
    }

    /**
     * Plans a walking path between two points and, on success, draws it on aMap as a circle-dotted
     * blue line.
     */
    internal fun calculateWalkRoute(startPoint: LatLonPoint, endPoint: LatLonPoint) {
        //开始搜索路径规划方案
        val from = RouteSearch.FromAndTo(startPoint, endPoint)
        val walkRouteQuery = RouteSearch.WalkRouteQuery(from)
        val search = RouteSearch(this)
        search.calculateWalkRouteAsyn(walkRouteQuery)

        search.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {

            }

            override fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int) {


            }

            override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {

                // On any error code, or when no path comes back, nothing is drawn and no message
                // is shown.
                if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                    val pos = PolylineOptions().width(20F).color(Color.parseColor("#2D62FF")).setDottedLine(true).setDottedLineType(PolylineOptions.DOTTEDLINE_TYPE_CIRCLE)
                    if (result?.paths != null && result.paths.isNotEmpty()) {
                        // Only the first returned path is used; the polylines of all its steps are
                        // joined into one polyline so the walk appears as a single dotted line.
                        val walkPath = result.paths[0]
                        val walkSteps = walkPath.steps
                        for (i in walkSteps.indices) {
                            val walkStep = walkSteps[i]
                            pos.addAll(AMapServicesUtil.convertArrList(walkStep.polyline))

                        }
                        aMap.addPolyline(pos)
                    }
                }
            }

            override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {

            }
        })
    }

    internal fun getBusPosition() {
        // Queries the bus position only when a boarding stop was given; siteId 0 is the default
        // for a missing extra.
        if (siteId != 0 && siteName.isNotEmpty()) {
            HttpManager
                    .realBusposition(lineId, siteId, carId)
                    .defaultScheduler()
                    .subscribe(BusPositionSubscriber(this, true, this, this))
        }
    }


    /**
     * Each lifecycle callback is passed on to mapView, which the AMap MapView needs in order to
     * create, pause, resume, save and release its map.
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
     * Request code 1 is handed to helpDialog. Request code 2 returns from InputPassengerActivity,
     * and its "data" extra holds the passenger info sent as userInfo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            helpDialog.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                // showDialog is called before the request, and the subscriber receives this
                // activity to handle the outcome.
                showDialog()
                if (realTime) {
                    // A real-time order always sends isTu as 2. It takes startTime and yjdd from
                    // the labels as currently shown, and busTime and busStartTime straight from
                    // the intent.
                    HttpManager.createRealOrder(
                            shiftId = shiftId,
                            sitId = siteId,
                            endId = endSiteId,
                            busTime = intent.getStringExtra("busTime"),
                            userInfo = data.getStringExtra("data"),
                            startTime = tv_start_time.text.toString(),
                            busStartTime = intent.getStringExtra("busStartTime"),
                            money = money,
                            num = count,
                            isDai = isDai,
                            stopTime = stopTime,
                            userId = userid,
                            lxPhone = if (isDai == 2) null else tv_help_other.text.toString(),
                            cityName = SyvaliaApp.chooseCityName,
                            yjdd = tv_end_time.text.toString(),
                            isTu = 2,
                            startName = intent.getStringExtra("startNameInput"),
                            startLon = intent.getDoubleExtra("startLon", 0.0),
                            startLat = intent.getDoubleExtra("startLat", 0.0),
                            userLat = SyvaliaApp.lat,
                            userLon = SyvaliaApp.lon,
                            endName = intent.getStringExtra("endNameInput"),
                            endLon = intent.getDoubleExtra("endLon", 0.0),
                            endLat = intent.getDoubleExtra("endLat", 0.0),
                            jlStart = intent.getLongExtra("jlStart", 0L),
                            jsEnd = intent.getLongExtra("jlEnd", 0L)
                    )
                            .defaultScheduler()
                            .subscribe(ConfirmLineRealTimeSubscriber(this, false, this, this))
                } else {
                    // A scheduled order formats the departure timestamp as "yyyy-MM-dd" for
                    // busTime, sends isTu as 1 for a through-stop trip and 2 otherwise, and passes
                    // yjddTime as yjdd.
                    HttpManager.createCityCountryOrder(
                            shiftId = shiftId,
                            sitId = siteId,
                            endId = endSiteId,
                            userLon = SyvaliaApp.lon,
                            userLat = SyvaliaApp.lat,
                            busTime = time.toTime("yyyy-MM-dd"),
                            userInfo = data.getStringExtra("data"),
                            startTime = startTime,
                            yjddsjc = yjddsc,
                            money = money,
                            num = count,
                            isDai = isDai,
                            stopTime = stopTime,
                            userId = userid,
                            lxPhone = if (isDai == 2) null else tv_help_other.text.toString(),
                            cityName = SyvaliaApp.chooseCityName,
                            yjdd = yjddTime,
                            isTu = if (isTu) 1 else 2,
                            startName = intent.getStringExtra("startNameInput"),
                            startLon = intent.getDoubleExtra("startLon", 0.0),
                            startLat = intent.getDoubleExtra("startLat", 0.0),
                            endName = intent.getStringExtra("endNameInput"),
                            endLon = intent.getDoubleExtra("endLon", 0.0),
                            endLat = intent.getDoubleExtra("endLat", 0.0),
                            jlStart = intent.getLongExtra("jlStart", 0L),
                            jsEnd = intent.getLongExtra("jlEnd", 0L)
                    )
                            .defaultScheduler()
                            .subscribe(ConfirmLineOrderSubscriber(this, false, this, this))
                }
            } else {
                // A cancelled result or a missing data intent enables the button again, so the
                // user can retry.
                tv_action.isEnabled = true
            }
        }
    }

    companion object {

        /**
         * Packs every argument into intent extras under the names the lazy fields read. When a key
         * appears twice, the later pair is the one stored, so "startNameInput" and "endNameInput"
         * end up holding the nullable startNameInput and endNameInput arguments.
         */
        fun start(act: BaseActivity
                  , realTime: Boolean     //是否实时
                  , shiftId: Int
                  , siteId: Int            //上车点
                  , endSiteId: Int         //下车点
                  , startTime: String      //时间戳
                  , time: Long             //发车时间
                  , yjddsc: String         //上车时间
                  , carNum: String         //车牌号
                  , isTu: Boolean          //是否途经
                  , startName: String      //起点
                  , endName: String        //终点
                  , siteName: String       //途经点
                  , money: Double       //金钱
                  , type: String           //乘车方式
                  , yjddTime: String       //预计到达时间
                  , endTime: String        //预计到达终点站时间
                  , yu: Int
                  , stopTime: Int         //停靠时间
                  , mbShiftId: Int
                  , startNameInput: String? = null
                  , endNameInput: String? = null
                  , startLat: Double? = null
                  , startLon: Double? = null
                  , endLat: Double? = null
                  , endLon: Double? = null
                  , jlStart: Long? = null
                  , jlEnd: Long? = null
                  , busTime: String? = null
                  , busStartTime: String? = null
                  , lineId: Int? = null
                  , carId: Int? = null
        ) = act.startActivity<ConfirmLineActivity>("realTime" to realTime, "shiftId" to shiftId,
                "siteId" to siteId, "endSiteId" to endSiteId, "startTime" to startTime
                , "time" to time, "carNum" to carNum, "isTu" to isTu, "startName" to startName
                , "startNameInput" to startName, "endNameInput" to startName
                , "endName" to endName, "siteName" to siteName, "money" to money
                , "type" to type, "yjddTime" to yjddTime, "endTime" to endTime
                , "yu" to yu, "yjddsc" to yjddsc, "stopTime" to stopTime, "mbShiftId" to mbShiftId
                , "startNameInput" to startNameInput, "endNameInput" to endNameInput
                , "startLat" to startLat, "startLon" to startLon, "endLat" to endLat, "endLon" to endLon
                , "jlStart" to jlStart, "jlEnd" to jlEnd, "busTime" to busTime, "busStartTime" to busStartTime
                , "lineId" to lineId, "carId" to carId)
    }
}
