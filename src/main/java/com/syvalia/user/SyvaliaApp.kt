/*
 * An Application that sets up shared libraries and a socket client at start-up. It turns each
 * pushed socket line into calls on registered trip listeners or on the hitch-ride screens. Screens
 * register TripStateChangedListener objects here and put themselves in the companion, where
 * onMessage finds them; while a screen is null, its messages are dropped. The companion also holds
 * process-wide location, city and flag values that any class can read or change.
 */
package com.syvalia.user

import android.app.Application
import cn.sinata.rxnetty.NettyClient
import cn.sinata.xldutils.utils.Const
import cn.sinata.xldutils.xldUtils
import com.amap.api.maps.model.LatLng
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvalia.user.interfaces.TripStateChangedListener
import com.syvalia.user.network.Apis
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.hitchride.HitchTripActivity
import com.syvalia.user.ui.hitchride.MatchActivity

class SyvaliaApp : Application() {

    private val tripStateListeners = ArrayList<TripStateChangedListener>()
    private val gson = Gson()

    override fun onCreate() {
        super.onCreate()
        xldUtils.context = this
        Fresco.initialize(this)
        // -Dsyvalia.socket, when set, takes the place of this address at each connect
        NettyClient.getInstance().init(Apis.SOCKET_SERVER, Apis.SOCKET_PORT)
        // Every pushed line from the socket client is handed to onMessage.
        NettyClient.getInstance().setOnMessageListener { line -> onMessage(line) }
    }

    fun addTripStateListener(listener: TripStateChangedListener) {
        // A listener already registered is not added again, so it is called once per event.
        if (!tripStateListeners.contains(listener)) tripStateListeners.add(listener)
    }

    fun removeTripStateListener(listener: TripStateChangedListener) {
        tripStateListeners.remove(listener)
    }

    /**
     * Pushes from the socket, one JSON line each: {"method": <Const.Method value>, "con": {...}}.
     * Fields read from con:
     * - USER_ORDER_BEGIN: startLat, startLon -> onWaitingResponse(LatLng)
     * - RECEIVE_ORDER_USER: a TaxiOrder (id, state, ...) -> onResponse() and onWaitingDriver(order)
     * - USER_ORDER_DAODA: a TaxiOrder -> onDriverArrived(order)
     * - ORDER_MOVING, LOTICO: a TaxiOrder (id, state, lat, lon, startLat, startLon, distance, arrivalTime,
     *   arriveTime) -> onTripping(order)
     * - USER_ORDER_SETOff, USER_ORDER_OVER, ORDER_END: a TaxiOrder (id) -> onTripFinished(order)
     * - ORDER_NOANSWER: nothing -> onNoResponse()
     * - ORDER_CANCLE_PLAT: nothing for taxi -> onResponse() (reloads the order);
     *   userOrderId, driverOrderId -> HitchTripActivity.onCancel
     * - DRIVER_INVITE_ORDERS: driverOrderId, userOrderId -> MatchActivity.onDriverReceive
     * - DRIVER_RECEIVE_USER, DRIVER_DELIVERY_USER: driverOrderId -> HitchTripActivity.changeState
     * - RIDE_DRIVER_CANCLE, RIDE_USER_CANCLE: userOrderId, driverOrderId -> HitchTripActivity.onCancel
     */
    private fun onMessage(line: String) {
        // A line that is not a JSON object is dropped silently.
        val obj = try {
            JsonParser.parseString(line).asJsonObject
        } catch (e: Exception) {
            return
        }
        // Messages without a method are ignored, as are methods the when below does not list.
        val method = obj.get("method")?.asString ?: return
        // A missing or non-object con becomes an empty object, so int() then gives 0 and the order
        // is built from no fields.
        val con = if (obj.get("con")?.isJsonObject == true) obj.getAsJsonObject("con") else JsonObject()
        // Dispatch runs over a copy, so a listener can add or remove listeners while it is being
        // called without disturbing the loop.
        val listeners = ArrayList(tripStateListeners)
        // Parsed at most once per message, and only by branches that use it; every listener then
        // gets the same object.
        val order by lazy { gson.fromJson(con, TaxiOrder::class.java) }
        fun int(key: String) = con.get(key)?.asInt ?: 0
        when (method) {
            Const.Method.USER_ORDER_BEGIN -> {
                // A coordinate missing from con falls back to the companion's lat or lon.
                val from = LatLng(con.get("startLat")?.asDouble ?: lat, con.get("startLon")?.asDouble ?: lon)
                listeners.forEach { it.onWaitingResponse(from) }
            }
            // Each listener gets onResponse, then onWaitingDriver, before the next listener is
            // called.
            Const.Method.RECEIVE_ORDER_USER -> listeners.forEach {
                it.onResponse()
                it.onWaitingDriver(order)
            }
            Const.Method.USER_ORDER_DAODA -> listeners.forEach { it.onDriverArrived(order) }
            Const.Method.ORDER_MOVING, Const.Method.LOTICO -> listeners.forEach { it.onTripping(order) }
            Const.Method.USER_ORDER_SETOff, Const.Method.USER_ORDER_OVER, Const.Method.ORDER_FINISH ->
                listeners.forEach { it.onTripFinished(order) }
            Const.Method.ORDER_NOANSWER -> listeners.forEach { it.onNoResponse() }
            // Reaches both the taxi listeners and the open hitch trip screen, if there is one.
            Const.Method.PLAT_CANCEL -> {
                listeners.forEach { it.onResponse() }
                hitchTripActivity?.onCancel(int("userOrderId"), int("driverOrderId"))
            }
            Const.Method.DRIVER_INVITE_ORDERS -> hitchMatchActivity?.onDriverReceive(int("driverOrderId"), int("userOrderId"))
            Const.Method.DRIVER_RECEIVE_USER, Const.Method.DRIVER_DELIVERY_USER ->
                hitchTripActivity?.changeState(int("driverOrderId"))
            Const.Method.RIDE_DRIVER_CANCLE, Const.Method.RIDE_USER_CANCLE ->
                hitchTripActivity?.onCancel(int("userOrderId"), int("driverOrderId"))
        }
    }

    companion object {
        /**
         * Process-wide values read and written from anywhere in the app; in this class only lat
         * and lon are read, as fallbacks in onMessage.
         */
        var lat = 0.0
        var lon = 0.0
        var cityCode = ""
        var cityName = ""
        var chooseCityName = ""
        var cityId = 0
        var isKai = false

        var cxModule = 2
        var ssModule = 2
        var texModule = 2
        var dzModule = 2
        var wycModule = 2
        var sfcModule = 2
        var cxModuleLocal = 2
        var ssModuleLocal = 2
        var texModuleLocal = 2
        var dzModuleLocal = 2
        var wycModuleLocal = 2
        var sfcModuleLocal = 2
        var sort = "1,2,3,4,5,6"
        var sortLocal = "1,2,3,4,5,6"

        var dai = 1
        fun isDai() = dai
        var needAuth = 1

        /**
         * Set by the screens themselves. onMessage calls into them when they are non-null and
         * skips the message otherwise. The match screen can be set only through
         * setHitchMatchActivity.
         */
        var mainActivity: MainActivity? = null
        var hitchTripActivity: HitchTripActivity? = null
        private var hitchMatchActivity: MatchActivity? = null

        fun setHitchMatchActivity(activity: MatchActivity?) {
            hitchMatchActivity = activity
        }
    }
}
