package com.syvalia.user.hitch

import android.app.Activity
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.view.WheelView
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.hitch.HitchKit.dialog
import com.syvalia.user.hitch.HitchKit.dialogText
import com.syvalia.user.hitch.HitchKit.drive
import com.syvalia.user.hitch.HitchKit.driver
import com.syvalia.user.hitch.HitchKit.driverTrip
import com.syvalia.user.hitch.HitchKit.fund
import com.syvalia.user.hitch.HitchKit.giveBack
import com.syvalia.user.hitch.HitchKit.list
import com.syvalia.user.hitch.HitchKit.main
import com.syvalia.user.hitch.HitchKit.ok
import com.syvalia.user.hitch.HitchKit.open
import com.syvalia.user.hitch.HitchKit.openHitch
import com.syvalia.user.hitch.HitchKit.paidTrip
import com.syvalia.user.hitch.HitchKit.publishedTrip
import com.syvalia.user.hitch.HitchKit.role
import com.syvalia.user.hitch.HitchKit.row
import com.syvalia.user.hitch.HitchKit.started
import com.syvalia.user.hitch.HitchKit.tomorrow
import com.syvalia.user.hitch.HitchKit.user
import com.syvalia.user.hitch.HitchKit.verified
import com.syvalia.user.hitch.HitchKit.FROM_LAT
import com.syvalia.user.hitch.HitchKit.click
import com.syvalia.user.hitch.HitchKit.pick
import com.syvalia.user.hitch.HitchKit.stub
import com.syvalia.user.hitch.HitchKit.text
import com.syvalia.user.hitch.HitchKit.toast
import com.syvalia.user.hitch.HitchKit.v
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.hitchride.ComplainActivity
import com.syvalia.user.ui.hitchride.HitchRideActivity
import com.syvalia.user.ui.hitchride.HitchRideOrderDetailActivity
import com.syvalia.user.ui.hitchride.HitchRidePayActivity
import com.syvalia.user.ui.hitchride.HitchTripActivity
import com.syvalia.user.ui.hitchride.MatchActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import com.syvalia.user.ui.hitchride.PublishTripActivity
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.taxi.ChoosePositionActivity
import com.syvalia.user.views.StarBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Hitch ride, part 2 (jobs F8–F18): publish, pay, match, invite, the trip, cancel, rate, complain, orders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HitchTripTest {

    /**
     * Runs before every test, so each one starts from the state TestEnv.start sets up rather than
     * from a previous test's leftovers.
     */
    @Before
    fun setUp() = TestEnv.start()

    /**
     * A getter, not a stored value, so every access reads StubServer.store as it is at that
     * moment.
     */
    private val store get() = StubServer.store

    /**
     * Opens the place picker from view [view] of [p], searches for [name], waits until results are
     * listed and the empty view is hidden, taps the first row and returns that choice to [p].
     */
    private fun pickPlace(p: Activity, view: Int, name: String) {
        click(p.v(view))
        val c = TestEnv.follow(p, ChoosePositionActivity::class.java)
        c.v<EditText>(R.id.et_search).setText(name)
        val l = c.findViewById<RecyclerView>(R.id.lv_position)
        TestEnv.waitFor("places for $name") { (l.adapter?.itemCount ?: 0) > 0 && c.v<View>(R.id.tv_empty).visibility != View.VISIBLE }
        click(row(l, 0))
        // Robolectric does not hand a finished activity's result to its caller by itself, so
        // giveBack delivers it; without this the caller never sees the chosen place.
        giveBack(c, p)
    }

    /**
     * Opens the "time" or "count" wheel dialog, scrolls each (wheel id, index) pair, then confirms
     * with tv_sure. Any other tag opens the count dialog.
     */
    private fun wheel(p: PublishTripActivity, tag: String, vararg picks: Pair<Int, Int>) {
        click(p.v(if (tag == "time") R.id.tv_start_time else R.id.tv_count))
        val d = dialog(p, tag).view!!
        picks.forEach { (w, i) -> d.findViewById<WheelView>(w).pick(i) }
        click(d.findViewById(R.id.tv_sure))
    }

    /** F8: a passenger publishes with the night rule, two seats, a destination, the fare and a rider's phone. */
    @Test
    fun passengerPublishesWithTimeSeatsPlaceFareAndRider() {
        val phone = "13911000001"
        verified(phone)
        val h = openHitch(phone)
        click(h.v(R.id.tv_action))
        val p = TestEnv.follow(h, PublishTripActivity::class.java)
        // Wheel 1 index 1 is the second day and wheel 2 is the hour: index 9 later gives 09:00, so
        // index 3 is 03:00, inside the refused 1–5 o'clock window.
        wheel(p, "time", R.id.wv_1 to 1, R.id.wv_2 to 3)
        assertEquals("抱歉，为了您的安全，不能预约凌晨1点到5点", toast())
        // The refused choice leaves the time dialog open, so it is looked up again under the same
        // tag and moved to 9 o'clock.
        dialog(p, "time").view!!.findViewById<WheelView>(R.id.wv_2).pick(9)
        click(dialog(p, "time").view!!.findViewById(R.id.tv_sure))
        assertEquals(tomorrow(9), p.time)
        // Count index 1 is the second entry, two seats, shown as "2人".
        wheel(p, "count", R.id.wv_1 to 1)
        assertEquals("2人", text(p, R.id.tv_count))
        pickPlace(p, R.id.tv_destination, "泸州站")
        TestEnv.waitFor("the fare") { p.money > 0 }
        assertEquals("行程车费：%.2f元".format(p.money), text(p, R.id.tv_price))
        assertEquals(View.VISIBLE, p.v<View>(R.id.rg_help).visibility)
        click(p.v(R.id.rb_yes))
        // A seven-digit rider phone must keep publishing disabled; the full eleven-digit number at
        // 364 enables it.
        p.v<EditText>(R.id.et_phone).setText("1391100")
        assertFalse(p.v<View>(R.id.tv_action).isEnabled)
        p.v<EditText>(R.id.et_phone).setText("13911000099")
        assertTrue(p.v<View>(R.id.tv_action).isEnabled)
        // Changing the seat count asks for a new fare. With the network off, the fare request
        // fails with the connection toast.
        TestEnv.offline {
            wheel(p, "count", R.id.wv_1 to 0)
            TestEnv.waitFor("the failed fare") { toast() == "网络连接失败，请检查网络" }
        }
        // After the failed fare, publishing stays disabled until a new fare arrives, which the
        // offline-free count change at 371 fetches.
        assertFalse(p.v<View>(R.id.tv_action).isEnabled)
        wheel(p, "count", R.id.wv_1 to 1)
        TestEnv.waitFor("the fare again") { p.v<View>(R.id.tv_action).isEnabled }
        click(p.v(R.id.tv_action))
        assertEquals("是否确认发布行程？", dialogText(p, "commit"))
        ok(p, "commit")
        val pay = started(p)
        assertEquals(HitchRidePayActivity::class.java.name, pay.component!!.className)
        assertEquals("发布成功", toast())
        val t = store.userTrips[pay.getIntExtra("id", 0)]!!
        // Checks seats 2, the rider flag 1, the rider's phone, the destination and state 1; state
        // 1 is what an unpaid published trip holds.
        assertEquals(listOf(2, 1, "13911000099", "泸州站", 1), listOf(t.num, t.isDai, t.lxPhone, t.endName, t.state))
        assertEquals(p.money, t.money, 0.001)
    }

    /** F8 with no place near the device: publishing still opens, and the start is left to pick. */
    @Test
    fun publishOpensWhenNoPlaceIsNearTheStart() {
        verified("13911000002")
        TestEnv.locatedAt("28.50000,105.00000,0830,泸州市") {
            val main = TestEnv.launchMain("13911000002")
            TestEnv.waitFor("the home tiles") { main.findViewById<View>(R.id.tv_sfc)?.parent != null }
            main.findViewById<View>(R.id.tv_sfc).performClick()
            val h = TestEnv.follow(main, HitchRideActivity::class.java)
            TestEnv.waitFor("the user") { h.userInfo != null }
            // openHitch can't be used here because it also waits for startTip; a fixed settle
            // gives the start lookup time instead, and the origin must then be empty.
            TestEnv.settle(500)
            click(h.v(R.id.tv_action))
            assertEquals("", text(TestEnv.follow(h, PublishTripActivity::class.java), R.id.tv_origin))
        }
    }

    /** F9: an approved driver publishes a trip with three seats and lands on the matching passengers. */
    @Test
    fun driverPublishesATrip() {
        val phone = "13911000002"
        val driverId = driver(phone)
        val h = openHitch(phone)
        // tv_change switches the hitch screen to the driver side before publishing.
        click(h.v(R.id.tv_change))
        click(h.v(R.id.tv_action))
        val p = TestEnv.follow(h, PublishTripActivity::class.java)
        // Tomorrow at 8; then count index 2, three seats, shown as "3个" for a driver.
        wheel(p, "time", R.id.wv_1 to 1, R.id.wv_2 to 8)
        wheel(p, "count", R.id.wv_1 to 2)
        assertEquals("3个", text(p, R.id.tv_count))
        // Publishing stays disabled until a destination is chosen.
        assertFalse(p.v<View>(R.id.tv_action).isEnabled)
        pickPlace(p, R.id.tv_destination, "泸州站")
        click(p.v(R.id.tv_action))
        ok(p, "commit")
        val m = TestEnv.follow(p, MatchActivity::class.java)
        assertEquals("发布成功", toast())
        assertEquals("顺路乘客", m.title.toString())
        // On the driver side, MatchActivity's id is the driver trip just stored.
        val t = store.driverTrips[m.id]!!
        assertEquals(listOf(driverId, 3, tomorrow(8), "泸州站"), listOf(t.driver.id, t.num, t.startTime, t.endName))
    }

    /** F10: the payment window closes when its countdown runs out; the fare is paid from the balance (online ways answer unpaid). */
    @Test
    fun paymentTimesOutOrIsPaidFromTheBalance() {
        val user = verified("13911000003")
        fund(user, 30.0)
        val id = publishedTrip(user, hour = 7)
        val money = store.userTrips[id]!!.money
        // The order time lies 14 minutes back. Advancing 61 s passes the end of a 15-minute
        // window, matching the 00:15 or 00:14 that a fresh order shows at 436.
        val late = open(HitchRidePayActivity::class.java, "id" to id, "time" to System.currentTimeMillis() - 14 * 60000L)
        TestEnv.waitFor("the countdown") { text(late, R.id.tv_time) != "00:00:00" } // the layout's text until the first tick
        TestEnv.advance(61000)
        assertEquals("订单已超时，请重新下单" to true, toast() to late.isFinishing)
        val pay = open(HitchRidePayActivity::class.java, "id" to id, "money" to money, "time" to System.currentTimeMillis(),
            "tripTime" to tomorrow(7), "startName" to "泸州市", "endName" to "泸州站")
        TestEnv.waitFor("the countdown") { Regex("00:1[45]:\\d\\d").matches(text(pay, R.id.tv_time)) }
        click(pay.v(R.id.tv_pay))
        // Paying with no method chosen must only toast and stay on the screen.
        assertEquals("请选择支付方式", toast())
        click(pay.v(R.id.tv_ali))
        click(pay.v(R.id.tv_pay))
        TestEnv.waitFor("the online answer") { toast() == "支付已取消" }
        assertEquals(1, store.userTrips[id]!!.state)
        // The balance option becomes usable only once the wallet has loaded, so it is awaited
        // before the tap.
        TestEnv.waitFor("the balance") { pay.v<View>(R.id.tv_yue).isEnabled }
        click(pay.v(R.id.tv_yue))
        click(pay.v(R.id.tv_pay))
        val m = TestEnv.follow(pay, MatchActivity::class.java)
        assertEquals("订单支付成功", toast())
        assertEquals(id, m.id)
        assertEquals(2, store.userTrips[id]!!.state)
        // Paying from the balance takes exactly the fare: 30.0 minus the stored money.
        assertEquals(30.0 - money, store.user(user).balance, 0.001)
    }

    /** F11: the driver's list of matching passengers, its four sorts and its second page. */
    @Test
    fun matchingListSortsAndPages() {
        val driverId = driver("13911000005")
        val rider = TestEnv.loginAs("13911000006")
        fund(rider, 1000.0)
        val mine = drive(driverId, 14, 4)
        TestEnv.launchMain("13911000005")
        // 21 passenger orders: seats cycle 1, 2, 3, and minutes run 14:00 to 14:20. The latitude
        // offset i*8 mod 21 visits every value 0–20 once (8 and 21 share no factor), so i=1 gives
        // +0.008, i=2 +0.016 and i=3 +0.003, and distances run out of insertion order.
        for (i in 0 until 21) stub("hitch/passenger", "driverOrderId" to mine, "userId" to rider, "num" to 1 + i % 3,
            "startTime" to tomorrow(14).replace(":00", ":%02d".format(i)), "startLat" to FROM_LAT + (i * 8 % 21) * 0.001)
        // Stores role type 2 before opening MatchActivity; 669 shows the driver side stores 2.
        role(2)
        val m = open(MatchActivity::class.java, "id" to mine, "tripTime" to tomorrow(14), "startName" to "泸州市", "endName" to "泸州站")
        // The first page holds 20 rows, so the 21st order can only arrive with page two.
        TestEnv.waitFor("page one") { m.datas.size == 20 }
        TestEnv.offline {
            // Scrolling to the bottom while offline asks for page two and fails with the
            // connection toast.
            list(m, R.id.lv_trip).scrollBy(0, 100000)
            TestEnv.waitFor("the failed page") { toast() == "网络连接失败，请检查网络" }
        }
        // Scrolling up and down again asks for page two once more, now online, until all 21 orders
        // are listed.
        list(m, R.id.lv_trip).scrollBy(0, -500)
        list(m, R.id.lv_trip).scrollBy(0, 100000)
        TestEnv.waitFor("page two") { m.datas.count { it.userId == rider } == 21 }
        // Without a chosen sort, rows come newest first by addTime.
        assertEquals(m.datas.map { it.addTime }.sortedDescending(), m.datas.map { it.addTime })
        for ((button, key) in listOf(R.id.rb_early to "startTime", R.id.rb_near to "distance", R.id.rb_price to "money")) {
            click(m.v(button))
            TestEnv.waitFor("sorted by $key") { !m.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_trip).isRefreshing }
            // Numbers are zero-padded so that string order equals numeric order, e.g. money 12.5
            // becomes "00012.50" and sorts before "00100.00".
            val keys = m.datas.map { when (key) { "startTime" -> it.startTime; "distance" -> "%09.0f".format(it.distance); else -> "%08.2f".format(it.money) } }
            // Each sort reloads from the first page, so 20 rows are expected, not 21.
            assertEquals(20, keys.size)
            assertEquals(key, keys.sorted(), keys)
        }
    }

    /** F12: a passenger invites a driver from the list; a second invitation is refused by the server. */
    @Test
    fun passengerInvitesADriver() {
        val id = paidTrip("13911000007", hour = 18)
        val driverId = driver("13911000008")
        val theirs = driverTrip(driverId, id)
        // A second trip of the same driver 40 minutes later (18:40); both must be listed.
        val later = driverTrip(driverId, id, "startTime" to tomorrow(18).replace(":00", ":40"))
        TestEnv.loginAs("13911000007")
        val m = open(MatchActivity::class.java, "id" to id)
        assertEquals("顺路司机", m.title.toString())
        TestEnv.waitFor("the drivers") { m.datas.map { it.id }.containsAll(listOf(theirs, later)) }
        val r = row(list(m, R.id.lv_trip), m.datas.indexOfFirst { it.id == theirs })
        // The same invitation twice: the first is accepted, and the second gets the server's
        // refusal toast.
        for (answer in listOf("邀请已发送", "已邀请过该车主")) {
            click(r.findViewById(R.id.tv_invite))
            assertEquals("是否邀请该司机接单？", dialogText(m, "invite"))
            ok(m, "invite")
            TestEnv.waitFor(answer) { toast() == answer }
        }
        // The invitation is kept on the passenger's trip as the driver trip id, and the driver's
        // user gets a message.
        assertTrue(theirs in store.userTrips[id]!!.invited)
        assertTrue(store.messages.any { it.userId == user("13911000008").id && it.title == "乘客邀请您接单" })
    }

    /** F13, F15 (passenger side): the trip opens by itself when the driver accepts, and follows the pickup. */
    @Test
    fun tripOpensWhenTheDriverAcceptsAndFollowsThePickup() {
        val id = paidTrip("13911000009", hour = 22)
        val theirs = driverTrip(driver("13911000010"), id)
        val h = openHitch("13911000009")
        val user = user("13911000009").id
        TestEnv.waitFor("the location report", 20) { TestEnv.advance(5000); store.positions[user] != null }
        val m = open(MatchActivity::class.java, "id" to id)
        stub("hitch/accept", "userOrderId" to id, "driverOrderId" to theirs)
        val t = TestEnv.follow(m, HitchTripActivity::class.java)
        assertTrue(m.isFinishing)
        TestEnv.waitFor("the trip") { t.title.toString() == "待出行" }
        // The driver name and the plate registered by driver() must appear on the trip screen.
        assertEquals("王师傅" to "川E·12345", text(t, R.id.tv_name) to text(t, R.id.tv_car_num))
        stub("hitch/pickup", "userOrderId" to id)
        TestEnv.waitFor("the pickup") { t.title.toString() == "出行中" }
        // Once the ride is under way, the title bar's right button turns into 投诉.
        assertEquals("投诉", t.titleBar.getRightButton(0).text.toString())
    }

    /** F14: cancelling a published trip is free; after a driver accepted, the fee is shown and kept. */
    @Test
    fun cancellingShowsTheFee() {
        val phone = "13911000011"
        val first = paidTrip(phone, hour = 6)
        val user = user(phone).id
        val m = open(MatchActivity::class.java, "id" to first)
        click(m.titleBar.getRightButton(0))
        assertEquals("是否确认取消该行程？", dialogText(m, "cancel"))
        ok(m, "cancel")
        TestEnv.waitFor("the cancel") { m.isFinishing }
        // Before any driver accepted, the cancel sets state 6 and returns the whole fare: the
        // balance is back at 50.0.
        assertEquals("取消成功" to 6, toast() to store.userTrips[first]!!.state)
        assertEquals(50.0, store.user(user).balance, 0.001)
        // A second trip paid from the same balance, so the balance is 50 minus the fare before the
        // driver accepts.
        val second = publishedTrip(user, hour = 6).also { HttpManager.balancePay(it, null, 2).blockingFirst() }
        val theirs = driverTrip(driver("13911000012"), second)
        stub("hitch/accept", "userOrderId" to second, "driverOrderId" to theirs)
        TestEnv.loginAs(phone)
        val t = open(HitchTripActivity::class.java, "id" to theirs, "myId" to second)
        TestEnv.waitFor("the trip") { t.titleBar.getRightButton(0).text.toString() == "取消订单" }
        click(t.titleBar.getRightButton(0))
        // After acceptance the dialog names a 5.00 fee.
        assertEquals("当前取消订单将扣除服务费5.00元，是否确认取消订单", dialogText(t, "cancel"))
        ok(t, "cancel")
        TestEnv.waitFor("the cancel") { t.isFinishing }
        // 50 − fare + (fare − 5) = 45: the fare comes back less the fee.
        assertEquals(45.0, store.user(user).balance, 0.001)
    }

    /** F15: the driver takes a passenger from the list, confirms, picks up and delivers; the numbers dial. */
    @Test
    fun driverConfirmsPicksUpAndDelivers() {
        val driverId = driver("13911000013")
        val rider = TestEnv.loginAs("13911000014")
        fund(rider, 50.0)
        val mine = drive(driverId, 2, 3)
        val theirs = stub("hitch/passenger", "driverOrderId" to mine, "userId" to rider, "num" to 2).getAsJsonObject("data").get("id").asInt
        TestEnv.loginAs("13911000013")
        role(2)
        val m = open(MatchActivity::class.java, "id" to mine)
        TestEnv.waitFor("the passengers") { m.datas.any { it.id == theirs } }
        click(row(list(m, R.id.lv_trip), m.datas.indexOfFirst { it.id == theirs }))
        val t = TestEnv.follow(m, HitchTripActivity::class.java)
        // The supervise number's listener is set only once the city's numbers arrive, so the dial
        // checks wait for it.
        TestEnv.waitFor("the city's numbers") { t.v<View>(R.id.tv_supervise).hasOnClickListeners() }
        click(t.v(R.id.tv_110))
        assertEquals("tel:110", started(t).data.toString())
        click(t.v(R.id.tv_supervise))
        assertEquals("tel:" + store.seed.servicePhone, started(t).data.toString())
        // Each step must show its title and action label, ask in the "operation" dialog, and move
        // to the next state when confirmed.
        for ((title, action, ask) in listOf(Triple("乘客行程", "确认同行", "是否确认同行？"), Triple("待出行", "确认接到乘客", "是否确认接到乘客？"),
                Triple("出行中", "送达乘客", "是否确认送达乘客？"))) {
            TestEnv.waitFor(title) { t.title.toString() == title && text(t, R.id.tv_action) == action }
            click(t.v(R.id.tv_action))
            assertEquals(ask, dialogText(t, "operation"))
            ok(t, "operation")
        }
        TestEnv.follow(t, HitchRideOrderDetailActivity::class.java)
        assertEquals(5, store.userTrips[theirs]!!.state)
        // The whole fare is expected in the driver's balance after delivery.
        assertEquals(store.userTrips[theirs]!!.money, store.user(user("13911000013").id).balance, 0.001)
    }

    /** A delivered trip of the passenger [phone]; gives the passenger's and the driver's order ids. */
    private fun deliveredTrip(phone: String, driverPhone: String): Pair<Int, Int> {
        val id = paidTrip(phone, hour = 12)
        val theirs = driverTrip(driver(driverPhone), id)
        for (step in listOf("accept", "pickup", "deliver")) stub("hitch/$step", "userOrderId" to id, "driverOrderId" to theirs)
        TestEnv.loginAs(phone)
        return id to theirs
    }

    /** F16: the finished order shows the driver; the passenger rates it and it turns read-only. */
    @Test
    fun passengerRatesTheFinishedTrip() {
        val (id, theirs) = deliveredTrip("13911000015", "13911000016")
        val d = open(HitchRideOrderDetailActivity::class.java, "id" to theirs, "userOrderId" to id)
        TestEnv.waitFor("the order") { text(d, R.id.tv_name) == "王师傅" }
        assertEquals(View.VISIBLE to View.GONE, d.v<View>(R.id.cl_evaluate).visibility to d.v<View>(R.id.tv_action).visibility)
        val bar = d.v<StarBar>(R.id.rating)
        // A touch at 70 % of the bar's width is expected to set 4 stars, the score checked at 606.
        val x = bar.width * 0.7f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5f, 0))
        d.v<EditText>(R.id.et_content).setText("准时，车很干净")
        click(d.v(R.id.tv_action))
        TestEnv.waitFor("the rating") { toast() == "评价成功" }
        TestEnv.waitFor("the read-only order") { !d.v<View>(R.id.et_content).isEnabled }
        assertEquals(View.GONE, d.v<View>(R.id.tv_action).visibility)
        assertEquals(4 to "准时，车很干净", store.userTrips[id]!!.let { it.score to it.content })
    }

    /** F17: a complaint needs a reason, and a description for 其他; it is stored with the order. */
    @Test
    fun complaintNeedsAReasonAndIsStored() {
        val (id, theirs) = deliveredTrip("13911000017", "13911000018")
        val d = open(HitchRideOrderDetailActivity::class.java, "id" to theirs, "userOrderId" to id)
        // driverId is filled only when the order detail has loaded, and the complaint needs it.
        TestEnv.waitFor("the order") { d.driverId != 0 }
        click(d.titleBar.getRightButton(0))
        val c = TestEnv.follow(d, ComplainActivity::class.java)
        click(c.v(R.id.tv_action))
        assertEquals("请选择投诉原因", toast())
        // rb_8 is the reason stored as 其他, and it requires a description.
        click(c.v(R.id.rb_8))
        click(c.v(R.id.tv_action))
        assertEquals("请输入详细描述", toast())
        c.v<EditText>(R.id.et_content).setText("绕路多收费")
        click(c.v(R.id.tv_action))
        // The complaint shows a "tip" dialog that must be confirmed before the screen closes.
        ok(c, "tip")
        TestEnv.waitFor("the screen to close") { c.isFinishing }
        val k = store.complaints.last()
        // The reason is stored as content and the description as reMark.
        assertEquals(listOf(user("13911000017").id, d.driverId, id, "其他", "绕路多收费"),
            listOf(k.userId, k.driverId, k.orderId, k.content, k.reMark))
    }

    /** F18: pending orders per role route by state; the history tags roles and refuses a detail-less order. */
    @Test
    fun pendingAndHistoryListsRouteByState() {
        val phone = "13911000019"
        val driverId = driver(phone)
        val user = user(phone).id
        val gone = publishedTrip(user, hour = 20)
        // A cancelled trip leaves the pending list but stays in the history.
        HttpManager.cancelHitchRide(gone, 1).blockingFirst()
        val unpaid = publishedTrip(user, hour = 20)
        val ride = drive(driverId, 20, 2)
        val h = openHitch(phone)
        click(h.v(R.id.tv_order))
        val orders = TestEnv.follow(h, MyOrdersActivity::class.java)
        // Only the unpaid trip is pending on the passenger side, and tapping it routes to payment
        // with its id.
        TestEnv.waitFor("the pending orders") { orders.datas.size == 1 }
        click(row(orders.lvList.mRecyclerView, 0))
        val pay = started(orders)
        assertEquals(HitchRidePayActivity::class.java.name to unpaid, pay.component!!.className to pay.getIntExtra("id", 0))
        // Switching to the driver side lists only the driver's published trip.
        click(h.v(R.id.tv_change))
        click(h.v(R.id.tv_order))
        val driving = TestEnv.follow(h, MyOrdersActivity::class.java)
        TestEnv.waitFor("the driver's orders") { driving.datas.map { it.id } == listOf(ride) }
        assertEquals("发布中", text(driving, R.id.tv_status))
        // The main activity kept by openHitch.
        val main = main!!
        main.switchTab(3)
        TestEnv.waitFor("the mine page") { main.findViewById<View>(R.id.tv_trip) != null }
        click(main.findViewById(R.id.tv_trip))
        val trips = TestEnv.follow(main, MyTripActivity::class.java)
        // Page 1 of the trip pager holds the hitch history.
        trips.findViewById<android.support.v4.view.ViewPager>(R.id.view_pager).currentItem = 1
        val history = trips.supportFragmentManager.fragments.filterIsInstance<com.syvalia.user.ui.hitchride.HitchOrderFragment>().first()
        // Three entries: the cancelled and unpaid passenger trips and the driver's trip. Their
        // order isn't fixed, so the tags are compared sorted.
        TestEnv.waitFor("the history") { history.datas.size == 3 }
        val l = history.view!!.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list).mRecyclerView
        val tags = history.datas.indices.map { row(l, it).findViewById<android.widget.TextView>(R.id.tv_cb).text.toString() }
        assertEquals(listOf("乘客", "乘客", "司机"), tags.sorted())
        // A cancelled passenger order (type 1) has no detail and only toasts.
        click(row(l, history.datas.indexOfFirst { it.id == gone && it.type == 1 }))
        assertEquals("该订单无法查看详情", toast())
        // A driver entry (type 2) opens the match screen for that trip.
        click(row(l, history.datas.indexOfFirst { it.id == ride && it.type == 2 }))
        val match = started(trips)
        assertEquals(MatchActivity::class.java.name to ride, match.component!!.className to match.getIntExtra("id", 0))
        // Opening a driver entry leaves role type 2 stored.
        assertEquals(2, SPUtils.instance().getInt("type"))
    }
}
