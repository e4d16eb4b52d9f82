/*
 * Drives the app's socket against the socket hub in StubServer and checks what the app does with
 * the socket's traffic. One test checks the connection MainActivity opens. It must report the
 * device position on a five-second clock, answer a PING, connect again after the hub drops it, and
 * close when the activity is destroyed. The other test registers a TripStateChangedListener on
 * SyvaliaApp, pushes eight server methods through the hub and expects a fixed sequence of
 * callbacks. Both tests read the logged-in userId from SPUtils after the main screen starts, and
 * that id keys every hub and store lookup.
 */
package com.syvalia.user.background

import android.content.Intent
import cn.sinata.xldutils.utils.SPUtils
import com.amap.api.maps.model.LatLng
import com.syvalia.stub.StubServer
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.TestEnv
import com.syvalia.user.interfaces.TripStateChangedListener
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.ui.hitchride.HitchTripActivity
import com.syvalia.user.ui.hitchride.MatchActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** B3: the socket between MainActivity and the stand-in, and SyvaliaApp handing its events out. */
@RunWith(RobolectricTestRunner::class)
class SocketTest {
    /**
     * A getter, so each use reads whatever socket StubServer holds at that moment; the !! fails
     * the test at once if there is none.
     */
    private val hub get() = StubServer.socket!!

    @Before
    fun setUp() = TestEnv.start()

    @Test
    fun mainConnectsReportsEveryFiveSecondsAnswersPingReconnectsAndStops() {
        val main = Bg.startMain("13914000101")
        val me = SPUtils.instance().getInt("userId")
        Bg.online(me)
        // The first report must carry latitude 28.87096, compared within 1e-9, before the location
        // property is changed below.
        assertEquals(28.87096, StubServer.store.lastPosition(me)!!.lat, 1e-9)

        // The first two comma-separated fields are the latitude and longitude that the next report
        // must carry, as the checks on lat and lon below confirm.
        System.setProperty("amap.location", "28.8801,105.4502,0830,泸州市")
        // Advancing the clock by exactly one five-second period is what must produce the next
        // position report.
        TestEnv.advance(5000)
        TestEnv.waitFor("the moved position") { StubServer.store.lastPosition(me)!!.lat == 28.8801 }
        assertEquals(105.4502, StubServer.store.lastPosition(me)!!.lon, 1e-9)

        // Takes the OK count before the ping, so the wait below passes only on a new OK and not on
        // earlier ones.
        val answered = hub.oks(me)
        hub.ping()
        TestEnv.waitFor("OK for PING") { hub.oks(me) > answered }

        // cut off: back on screen, the client connects at once instead of after its 3-second retry
        hub.drop(me)
        // Lets the drop reach the client before the screen cycles, so the reconnect comes from the
        // resume and not from the old connection.
        TestEnv.settle(300)
        main.pause().resume()
        TestEnv.settle(200)
        // After the resume and one more five-second advance, the hub must see this user online
        // again.
        TestEnv.advance(5000)
        TestEnv.waitFor("the new connection", 2) { hub.online(me) }

        // Taking the activity through pause, stop and destroy must close the socket, so the hub
        // ends up reporting the user offline.
        main.pause().stop().destroy()
        TestEnv.waitFor("the socket closed") { !hub.online(me) }
    }

    @Test
    fun eventsReachTheMatchAndHitchTripScreensAndTheTripListeners() {
        Bg.startMain("13914000102")
        val me = SPUtils.instance().getInt("userId")
        // Stores type 1 before the trip is built; HitchAuthTest pairs the same value with the role
        // the hitch home shows after switching back from type 2.
        SPUtils.instance().put("type", 1).apply()
        val (userOrder, driverOrder) = Bg.matchingTrip(me)
        Bg.online(me)

        // MatchActivity gets the user's own order id, the trip time and the place names as extras;
        // nothing on it is tapped, so it has to move on by itself once the accept is stubbed.
        val match = Robolectric.buildActivity(MatchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MatchActivity::class.java)
            .putExtra("id", userOrder).putExtra("tripTime", Bg.tomorrow()).putExtra("startName", "泸州站").putExtra("endName", "泸州云龙机场"))
            .setup().get()
        // Stubbing hitch/accept with both order ids must make the match screen open
        // HitchTripActivity.
        Bg.stub("hitch/accept", "userOrderId" to userOrder, "driverOrderId" to driverOrder)
        val trip = TestEnv.follow(match, HitchTripActivity::class.java)
        // The trip screen receives the driver's order as id and the user's own order as myId, the
        // reverse of how the ids were handed to the stub.
        assertEquals(listOf(driverOrder, userOrder), listOf(trip.intent.getIntExtra("id", 0), trip.intent.getIntExtra("myId", 0)))
        TestEnv.waitFor("the accepted trip") { trip.title == "待出行" }
        // The title moves from the accepted state to the under-way state only after hitch/pickup
        // is stubbed, so the open trip screen must react to server events.
        Bg.stub("hitch/pickup", "userOrderId" to userOrder)
        TestEnv.waitFor("the trip under way") { trip.title == "出行中" }

        // Each callback is recorded as a short tag, so the order of delivery can be compared as
        // one list.
        val heard = ArrayList<String>()
        (RuntimeEnvironment.getApplication() as SyvaliaApp).addTripStateListener(object : TripStateChangedListener {
            override fun onWaitingResponse(from: LatLng) { heard += "waiting ${from.latitude},${from.longitude}" }
            override fun onResponse() { heard += "response" }
            override fun onNoResponse() { heard += "none" }
            override fun onWaitingDriver(order: TaxiOrder) { heard += "driver ${order.id}" }
            override fun onDriverArrived(order: TaxiOrder) { heard += "arrived ${order.id}" }
            override fun onTripping(order: TaxiOrder) { heard += "moving ${order.id}" }
            override fun onTripFinished(order: TaxiOrder) { heard += "finished ${order.id}" }
        })
        // The pushes go out in this order, and the assertion below fixes the callbacks they must
        // produce as a sequence. The content maps supply the coordinates and the id 7 seen in the
        // tags, and no expected tag carries the id 8.
        listOf("USER_ORDER_BEGIN" to mapOf("startLat" to 28.9, "startLon" to 105.4), "RECEIVE_ORDER_USER" to mapOf("id" to 7),
            "USER_ORDER_DAODA" to mapOf("id" to 7), "ORDER_MOVING" to mapOf("id" to 7), "USER_LOGIN" to mapOf("id" to 7),
            "ORDER_END" to mapOf("id" to 7), "ORDER_NOANSWER" to mapOf(), "ORDER_CANCLE_PLAT" to mapOf("id" to 8))
            .forEach { (method, con) -> hub.push(me, method, con) }
        // Waiting for the size first gives asynchronous delivery time to finish before the exact
        // comparison.
        TestEnv.waitFor("eight events") { heard.size == 8 }
        assertEquals(listOf("waiting 28.9,105.4", "response", "driver 7", "arrived 7", "moving 7", "finished 7", "none", "response"), heard)
    }
}
