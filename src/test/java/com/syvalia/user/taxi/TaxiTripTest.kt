/*
 * Follows a taxi trip after the call. Taxi.driver posts driver actions such as accept, move,
 * arrive, pickup, finish and noanswer to StubServer, and the tests check how TripActivity and
 * OrderDetailActivity react as the pushes and reloads reach them. Tests that follow pushes start
 * the app with Taxi.online so that StubServer's socket knows the user, while the others open the
 * screens directly with Taxi.open. The store then confirms each trip's state, fee, rating,
 * complaint or balance, and the last test pages through the trip history in MyTripActivity.
 */
package com.syvalia.user.taxi

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import cn.sinata.xldutils.activity.TitleActivity
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.network.HttpManager
import com.syvalia.user.taxi.Taxi.click
import com.syvalia.user.taxi.Taxi.dialog
import com.syvalia.user.taxi.Taxi.driver
import com.syvalia.user.taxi.Taxi.open
import com.syvalia.user.taxi.Taxi.toast
import com.syvalia.user.taxi.Taxi.trip
import com.syvalia.user.taxi.Taxi.view
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.taxi.CancelOrderActivity
import com.syvalia.user.ui.taxi.OrderDetailActivity
import com.syvalia.user.ui.taxi.TaxiActivity
import com.syvalia.user.ui.taxi.TousuActivity
import com.syvalia.user.ui.taxi.TripActivity
import com.syvalia.user.views.StarBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaxiTripTest {
    @Before
    fun setUp() = TestEnv.start()

    /**
     * The trip screen finds its order only through the id extra.
     */
    private fun tripScreen(id: Int) = open(TripActivity::class.java, "id" to id)

    /**
     * The first right button of the title bar, which opens cancelling on the trip screen and the
     * complaint on the detail screen.
     */
    private fun rightButton(a: TitleActivity) = a.titleBar.getRightButton(0)

    /** A trip the stand-in's driver side took from the call to its end. */
    private fun finished(uid: Int) = Taxi.call(uid).also { id -> listOf("accept", "arrive", "pickup", "finish").forEach { driver(it, id) } }

    @Test
    fun followsTheTripLiveFromTheCallToItsEnd() {
        // online waits for the socket, so the driver's pushes below reach the open screen.
        val uid = Taxi.online("13990000011").second
        val id = Taxi.call(uid)
        val trip = tripScreen(id)
        TestEnv.waitFor("waiting for a driver") { trip.title.toString() == "等待应答" }
        driver("accept", id)
        // Each driver action is checked by waiting on the screen, since its push arrives
        // asynchronously.
        TestEnv.waitFor("the accept push") { trip.title.toString() == "等待接驾" }
        assertEquals(trip(id).driver!!.name, trip.view(R.id.tv_name).text.toString())
        assertEquals(trip(id).driver!!.carNum, trip.view(R.id.tv_car_num).text.toString())
        driver("move", id)
        TestEnv.waitFor("the driver's distance") { trip.view(R.id.tv_state).text.startsWith("司机接单，距预约地点") }
        // The distance line must show kilometres with two decimals and whole minutes, such as
        // 距预约地点1.23公里，预计4分钟到达; the text itself is the assertion's message on failure.
        assertTrue(trip.view(R.id.tv_state).text.toString(), trip.view(R.id.tv_state).text.matches(Regex("司机接单，距预约地点\\d+\\.\\d\\d公里，预计\\d+分钟到达")))
        driver("arrive", id)
        TestEnv.waitFor("the arrival push") { trip.title.toString() == "等待上车" }
        // Only the prefix is checked, so any of the counter's first values passes, however much
        // time has gone by.
        TestEnv.waitFor("the waiting time") { trip.view(R.id.tv_state).text.startsWith("司机到达预约地点，已等您 00:0") }
        driver("pickup", id)
        // settle lets the pickup be handled before the store is read; the trip is then in state 4.
        TestEnv.settle()
        assertEquals(4, trip(id).state)
        driver("finish", id)
        // Finishing opens the detail screen for the same id, titled 行程结束 and with the rating pane
        // shown.
        val detail = TestEnv.follow(trip, OrderDetailActivity::class.java)
        TestEnv.waitFor("the finished trip") { detail.title.toString() == "行程结束" && detail.findViewById<View>(R.id.cl_evaluate).isShown }
        assertEquals(id, detail.intent.getIntExtra("id", 0))
    }

    /** The driver's approach reaching a trip screen whose first load failed: the screen follows it all the same. */
    @Test
    fun followsTheDriverAfterAFailedFirstLoad() {
        val uid = Taxi.online("13990000019").second
        val id = Taxi.call(uid)
        lateinit var trip: TripActivity
        // The screen is created and given 1000 to load while the network is off, so its first load
        // fails.
        TestEnv.offline {
            trip = tripScreen(id)
            TestEnv.settle(1000)
        }
        // Advances the clock by 1000 per failed check until StubServer's socket sees the user
        // connected again, so that the pushes below can reach the screen.
        TestEnv.waitFor("the socket again", 30) { StubServer.socket?.online(uid) == true || TestEnv.advance(1000).let { false } }
        driver("accept", id)
        driver("move", id)
        TestEnv.waitFor("the driver's distance") { trip.view(R.id.tv_state).text.startsWith("司机接单，距预约地点") }
    }

    @Test
    fun keepsWaitingThenGivesUpWhenNoDriverAnswers() {
        val uid = Taxi.online("13990000012").second
        val id = Taxi.call(uid)
        val trip = tripScreen(id)
        TestEnv.waitFor("waiting for a driver") { trip.title.toString() == "等待应答" }
        // noanswer makes the screen ask, under tag noResponse, whether to keep waiting.
        driver("noanswer", id)
        val ask = dialog(trip, "noResponse")
        assertEquals("附近暂无司机接单，\n您是否继续等待？", ask.view(R.id.tv_msg).text.toString())
        // Choosing to wait leaves the trip in state 2 and the screen open.
        click(ask.view(R.id.tv_ok))
        TestEnv.settle()
        assertEquals(2, trip(id).state)
        assertTrue(!trip.isFinishing)
        driver("noanswer", id)
        // Checks isShown and not only a view, so the wait ends with the second question on screen.
        TestEnv.waitFor("the second question") { trip.supportFragmentManager.findFragmentByTag("noResponse")?.view?.isShown == true }
        // Declining closes the screen and the trip ends in state 6.
        click(dialog(trip, "noResponse").view(R.id.tv_cancel))
        TestEnv.waitFor("the trip screen to close") { trip.isFinishing }
        assertEquals(6, trip(id).state)
    }

    @Test
    fun cancelsAnAcceptedTripWithAReasonAndTheFee() {
        val uid = Taxi.user("13990000013")
        val id = Taxi.call(uid)
        // Accepted before the screen opens, so the screen loads 等待接驾 from the server without the
        // socket.
        driver("accept", id)
        val trip = tripScreen(id)
        TestEnv.waitFor("the accepted trip") { trip.title.toString() == "等待接驾" }
        click(rightButton(trip))
        val cancel = TestEnv.follow(trip, CancelOrderActivity::class.java)
        // The cancel screen requires a reason, and for rb_8 also a description; the stored reason
        // is rb_8's text joined with it, 其他：临时改坐公交.
        click(cancel.view(R.id.tv_action))
        assertEquals("请选择取消原因", toast())
        click(cancel.view(R.id.rb_8))
        click(cancel.view(R.id.tv_action))
        assertEquals("请输入详细描述", toast())
        cancel.findViewById<EditText>(R.id.et_content).setText("临时改坐公交")
        click(cancel.view(R.id.tv_action))
        // After a driver has accepted, cancelling asks to confirm a 5.0 fee in the dialog tagged
        // money.
        val fee = dialog(cancel, "money")
        assertEquals("司机接单以后取消订单\n将收取您5.0元服务费", fee.view(R.id.tv_msg).text.toString())
        click(fee.view(R.id.tv_ok))
        TestEnv.waitFor("the cancel") { cancel.isFinishing }
        // The cancel screen's result goes back to the trip screen, which opens the detail screen
        // with the fee as money.
        Taxi.back(cancel, trip)
        val detail = TestEnv.follow(trip, OrderDetailActivity::class.java)
        assertEquals(5.0, detail.intent.getDoubleExtra("money", 0.0), 1e-9)
        // State 1 is what the next test sees before the fee is paid, and 6 after.
        assertEquals(listOf<Any>(1, 5.0, "其他：临时改坐公交"), trip(id).let { listOf(it.state, it.fee, it.cancelReason) })
    }

    @Test
    fun cancellingWhileWaitingIsFreeAndGivesTheRedPacketBack() {
        val uid = Taxi.user("13990000014", 10.0)
        // A red packet of 3 is created and paid from the balance through HttpManager, then passed
        // by its id, with 3.0, into the taxi order; the balance goes from 10 to 7.
        val red = HttpManager.envelopeOrder(uid, 3).blockingFirst().data!!.get("id").asInt
        HttpManager.payBalnce(red, 1).blockingFirst()
        val id = HttpManager.orderTaxi(red, 1, uid, 1, 3.0, 2, "", "", "泸州市", 105.44189, 28.87096, "泸州站", 105.399, 28.918)
            .blockingFirst().data!!.get("id").asInt
        assertEquals(7.0, StubServer.store.user(uid).balance, 1e-9)
        val trip = tripScreen(id)
        TestEnv.waitFor("waiting for a driver") { trip.title.toString() == "等待应答" }
        click(rightButton(trip))
        // Cancelling while waiting only asks for confirmation in the dialog tagged cancel, with no
        // fee.
        val sure = dialog(trip, "cancel")
        assertEquals("您确定要取消该订单吗？", sure.view(R.id.tv_msg).text.toString())
        click(sure.view(R.id.tv_ok))
        TestEnv.waitFor("the trip screen to close") { trip.isFinishing }
        assertEquals(6, trip(id).state)
        // The 3 comes back, taking the balance from 7 to 10, and the trip ends in state 6.
        assertEquals(10.0, StubServer.store.user(uid).balance, 1e-9)
    }

    @Test
    fun paysTheCancellationFeeFromTheBalance() {
        val uid = Taxi.user("13990000015", 20.0)
        val id = Taxi.call(uid)
        driver("accept", id)
        // Accepted, then cancelled through HttpManager, which leaves a 5.0 fee; the detail screen
        // is opened with money 5.0, as the trip screen does.
        HttpManager.cancelTaxiOrder(id, "司机迟到", "").blockingFirst()
        val detail = open(OrderDetailActivity::class.java, "id" to id, "money" to 5.0)
        TestEnv.waitFor("the fee") { detail.title.toString() == "支付费用" && detail.findViewById<View>(R.id.cl_pay).isShown }
        assertEquals("¥5.00", detail.view(R.id.tv_money).text.toString())
        click(detail.view(R.id.tv_pay))
        val pay = dialog(detail, "pay")
        click(pay.view(R.id.rb_alipay))
        click(pay.view(R.id.tv_pay))
        // A cancelled Alipay payment leaves the trip at state 1; paying from the balance then
        // moves it to 6 and takes the balance from 20 to 15.
        TestEnv.waitFor("Alipay's answer") { toast() == "支付已取消" }
        assertEquals(1, trip(id).state)
        click(pay.view(R.id.rb_balance))
        click(pay.view(R.id.tv_pay))
        TestEnv.waitFor("the paid fee") { detail.view(R.id.tv_state).isShown && !detail.findViewById<View>(R.id.cl_pay).isShown }
        assertEquals(6, trip(id).state)
        assertEquals(15.0, StubServer.store.user(uid).balance, 1e-9)
    }

    @Test
    fun ratesTheDriverWithStarsAndTags() {
        val uid = Taxi.user("13990000016")
        val id = finished(uid)
        val detail = open(OrderDetailActivity::class.java, "id" to id)
        TestEnv.waitFor("the rating pane") { detail.findViewById<View>(R.id.cl_evaluate).isShown }
        assertEquals("匿名评价", detail.view(R.id.tv_title1).text.toString())
        val stars = detail.findViewById<StarBar>(R.id.rating)
        // Rebuilds the StarBar geometry the test expects: five stars of side size with 8dp gaps,
        // size limited by the padded height and by the padded width less four gaps split five
        // ways. x = paddingLeft + 3.5 × (size + gap) lands in the fourth star: with size 40 and
        // gap 16, x is paddingLeft + 196, inside that star's span from paddingLeft + 168 to
        // paddingLeft + 208.
        val gap = 8 * stars.resources.displayMetrics.density
        val size = minOf(stars.height - stars.paddingTop - stars.paddingBottom.toFloat(), (stars.width - stars.paddingLeft - stars.paddingRight - 4 * gap) / 5)
        val x = stars.paddingLeft + 3.5f * (size + gap)
        // A down and an up at that spot set the score to 4.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, size / 2, 0)) }
        TestEnv.settle(300)
        val labels = detail.findViewById<android.view.ViewGroup>(R.id.fl_label)
        // Twelve tag boxes; the first and third give 道路不熟,车辆肮脏, joined with a comma in the stored
        // content.
        assertEquals(12, labels.childCount)
        click(labels.getChildAt(0))
        click(labels.getChildAt(2))
        click(detail.view(R.id.tv_action))
        TestEnv.waitFor("the stored rating") { detail.view(R.id.tv_title1).text.toString() == "评价详情" }
        assertEquals(listOf<Any>(4, "道路不熟,车辆肮脏", 2), trip(id).let { listOf(it.score, it.content, it.isEvaluate) })
        // Once the rating is stored, the chosen tags stay checked and can no longer be changed.
        assertTrue((labels.getChildAt(2) as android.widget.CheckBox).isChecked)
        assertTrue(!labels.getChildAt(2).isEnabled)
    }

    @Test
    fun complainsAboutTheDriver() {
        val uid = Taxi.user("13990000017")
        val id = finished(uid)
        val detail = open(OrderDetailActivity::class.java, "id" to id)
        TestEnv.waitFor("the finished trip") { detail.findViewById<View>(R.id.cl_evaluate).isShown }
        click(rightButton(detail))
        val tousu = TestEnv.follow(detail, TousuActivity::class.java)
        // The complaint needs a reason; rb_3 is stored as content 司机态度恶劣, with the typed text as
        // reMark and the trip's driver as driverId.
        click(tousu.view(R.id.tv_action))
        assertEquals("请选择投诉原因", toast())
        click(tousu.view(R.id.rb_3))
        tousu.findViewById<EditText>(R.id.et_content).setText("不让放行李")
        click(tousu.view(R.id.tv_action))
        val done = dialog(tousu, "tip")
        assertEquals("我们已收到您的投诉，\n我们会尽快安排处理，\n感谢您的投诉与建议！", done.view(R.id.tv_msg).text.toString())
        // Confirming the thank-you dialog closes the complaint screen.
        click(done.view(R.id.tv_ok))
        assertTrue(tousu.isFinishing)
        val c = StubServer.store.complaints.last()
        assertEquals(listOf<Any>(uid, trip(id).driver!!.id, "司机态度恶劣", "不让放行李"), listOf(c.userId, c.driverId, c.content, c.reMark))
    }

    @Test
    fun listsTheTaxiHistoryByPagesAndOpensEachOrderByItsState() = with(Taxi) {
        val uid = user("13990000018")
        // Twenty calls, each cancelled at once, then one finished and one accepted trip: 22 in
        // all, with the accepted one newest.
        repeat(20) { HttpManager.cancelTaxiOrder(call(uid)).blockingFirst() }
        val done = finished(uid)
        val going = call(uid).also { driver("accept", it) }
        val main = TestEnv.launchMain("13990000018")
        // The open order shows as a notice on the home screen and on the taxi screen; tapping the
        // taxi screen's notice closes that screen and opens the trip list.
        TestEnv.waitFor("the home notice") { main.findViewById<View>(R.id.fl_msg)?.isShown == true }
        click(main.findViewById(R.id.tv_tex))
        val taxi = TestEnv.follow(main, TaxiActivity::class.java)
        assertEquals("您有一个进行中的出租车订单", taxi.view(R.id.tv_notice).text.toString())
        click(taxi.findViewById(R.id.fl_msg))
        assertTrue(taxi.isFinishing)
        val trips = TestEnv.follow(taxi, MyTripActivity::class.java)
        val layout = trips.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list)
        val list = layout.mRecyclerView
        // The first page holds 20 of the 22 trips.
        TestEnv.waitFor("the first page") { layout.adapter?.itemCount == 20 }
        // Rows are tapped in order: the open trip opens TripActivity, the finished one opens
        // OrderDetailActivity, and the cancelled one only shows a toast.
        assertEquals(listOf("进行中", "待评价", "已取消"), (0..2).map {
            row(list, it)
            list.findViewHolderForAdapterPosition(it)!!.itemView.view(R.id.tv_status).text.toString()
        })
        // Drains every activity the list started, so the set must hold exactly those two intents.
        val started = generateSequence { org.robolectric.Shadows.shadowOf(trips).nextStartedActivity }.toList()
        assertEquals(setOf(TripActivity::class.java.name to going, OrderDetailActivity::class.java.name to done),
            started.map { it.component!!.className to it.getIntExtra("id", 0) }.toSet())
        assertEquals("该订单无司机接单", toast())
        // The next page fails while offline; scrolling up and then down again loads it, bringing
        // the last 2 trips.
        TestEnv.offline {
            list.scrollBy(0, 100000)
            TestEnv.waitFor("the failed page") { toast() == "网络连接失败，请检查网络" }
        }
        list.scrollBy(0, -500)
        list.scrollBy(0, 100000)
        TestEnv.waitFor("the second page") { layout.adapter.itemCount == 22 }
    }
}
