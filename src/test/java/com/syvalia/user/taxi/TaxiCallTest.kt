/*
 * Gives the taxi tests a shared Taxi helper object and tests the calling of a taxi. Taxi seeds
 * users in StubServer.store under its lock, creates orders through HttpManager, triggers the
 * driver side through StubServer's /stub/taxi endpoints, and drives screens by tapping views,
 * waiting for dialogs by fragment tag and handing activity results back by hand. TaxiCallTest goes
 * from the taxi tile to the order screen, sets another passenger, pays a red packet, and checks
 * what StubServer.store holds after each call.
 */
package com.syvalia.user.taxi

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.syvalia.stub.StubServer
import com.syvalia.stub.TaxiTrip
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.taxi.ChoosePositionActivity
import com.syvalia.user.ui.taxi.CreateOrderActivity
import com.syvalia.user.ui.taxi.EditPassengerActivity
import com.syvalia.user.ui.taxi.TaxiActivity
import com.syvalia.user.ui.taxi.TripActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Helpers the taxi tests share: users, screens, dialogs and list rows, the stand-in's driver side. */
object Taxi {
    fun user(phone: String, balance: Double = 0.0): Int {
        val id = TestEnv.loginAs(phone)
        // Writes under the store's lock, the same lock trip reads under, because the server
        // answers requests on its own threads.
        synchronized(StubServer.store) { StubServer.store.user(id).balance = balance }
        return id
    }

    fun trip(id: Int): TaxiTrip = synchronized(StubServer.store) { StubServer.store.taxiTrips[id]!! }

    /** Starts the app for [phone] and waits until the stand-in's socket knows its connection (LOCATION_USER). */
    fun online(phone: String, balance: Double = 0.0): Pair<MainActivity, Int> {
        val id = user(phone, balance)
        val main = TestEnv.launchMain(phone)
        // Each failed check advances the app's clock by 1000 before answering false, while a known
        // position ends the wait without advancing.
        TestEnv.waitFor("the socket to learn user $id", 30) {
            StubServer.store.lastPosition(id) != null || TestEnv.advance(1000).let { false }
        }
        return main to id
    }

    /** A taxi call from the pickup at the user's position to 泸州站, through the app's network layer. */
    fun call(userId: Int): Int = HttpManager.orderTaxi(0, 1, userId, 2, 0.0, 2, "", "", "泸州市", 105.44189, 28.87096,
        "泸州站", 105.399, 28.918).blockingFirst().data!!.get("id").asInt

    /** The stand-in's driver side: POST /stub/taxi/[act]. */
    fun driver(act: String, orderId: Int) {
        // A POST with no body to StubServer's port; the order id travels in the query string.
        val c = java.net.URL("http://127.0.0.1:${StubServer.port}/stub/taxi/$act?orderId=$orderId").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        // Reading the response sends the request; a reply without code 0 fails the helper with the
        // body as its message.
        val body = c.inputStream.bufferedReader().readText()
        check(body.contains("\"code\":0")) { body }
    }

    fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), type)
        // Extras may be Int, Double or String; any other value fails the String cast.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Double) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        // setup() takes the activity through create, start and resume, so its first requests are
        // already under way when it returns.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun click(v: View) {
        // performClick would fire even on a disabled view, so the helper first asserts the view is
        // enabled, as a user could only tap it then; settle lets the click's work run.
        assertTrue("${v.javaClass.simpleName} enabled", v.isEnabled)
        v.performClick()
        TestEnv.settle(300)
    }

    fun Activity.view(id: Int): TextView = findViewById(id)

    fun Activity.titleText() = title.toString()

    /** The dialog shown under [tag], once it is on screen. */
    fun dialog(a: FragmentActivity, tag: String): View {
        // Waits until the fragment under the tag has a view, then looks it up again for the
        // caller.
        TestEnv.waitFor("dialog $tag") { (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view != null }
        return (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!
    }

    fun View.view(id: Int): TextView = findViewById(id)

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps row [index] of [list] once the list shows at least [count] rows. */
    fun row(list: RecyclerView, index: Int, count: Int = index + 1) {
        // Waits for enough rows and also for the row's holder, since a counted row may not be laid
        // out yet; count defaults to index + 1.
        TestEnv.waitFor("$count rows") { (list.adapter?.itemCount ?: 0) >= count && list.findViewHolderForAdapterPosition(index) != null }
        click(list.findViewHolderForAdapterPosition(index)!!.itemView)
    }

    /** Hands [from]'s result back to [to], as Android does when [from] finishes. */
    fun back(from: Activity, to: Activity) {
        // from must have finished; the code and intent handed to to are the ones from set before
        // finishing.
        assertTrue(from.isFinishing)
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        TestEnv.settle(300)
    }
}

@RunWith(RobolectricTestRunner::class)
class TaxiCallTest {
    @Before
    fun setUp() = TestEnv.start()

    /**
     * The same places as Taxi.call: 泸州市 at 28.87096, 105.44189 to 泸州站 at 28.918, 105.399; the
     * title check confirms that the order screen opened.
     */
    private fun createOrder() = Taxi.open(CreateOrderActivity::class.java, "startName" to "泸州市", "endName" to "泸州站", "startLat" to 28.87096, "startLon" to 105.44189,
        "endLat" to 28.918, "endLon" to 105.399).also { assertEquals("确认呼叫", it.title.toString()) }

    @Test
    fun setsThePickupOnTheMapAndChoosesTheDestination() = with(Taxi) {
        val main = TestEnv.launchMain("13990000001")
        // The tile appears only after the home screen has loaded, hence the wait before tapping.
        TestEnv.waitFor("the taxi tile") { main.findViewById<View>(R.id.tv_tex)?.isShown == true }
        click(main.findViewById(R.id.tv_tex))
        val taxi = TestEnv.follow(main, TaxiActivity::class.java)
        // The taxi screen fills in the pickup by itself with the nearest place.
        TestEnv.waitFor("the nearest place as pickup") { taxi.view(R.id.tv_origin).text.toString() == "泸州市" }

        click(taxi.view(R.id.tv_origin))
        val origin = TestEnv.follow(taxi, ChoosePositionActivity::class.java)
        assertEquals("选择起点", origin.title.toString())
        // Taps the second place once three are listed; its name, read back from the same row, must
        // then show as the pickup.
        row(origin.findViewById(R.id.lv_position), 1, 3)
        val picked = origin.findViewById<RecyclerView>(R.id.lv_position).findViewHolderForAdapterPosition(1)!!.itemView
        val name = picked.view(R.id.tv_name).text.toString()
        back(origin, taxi)
        assertEquals(name, taxi.view(R.id.tv_origin).text.toString())

        click(taxi.view(R.id.tv_end))
        val end = TestEnv.follow(taxi, ChoosePositionActivity::class.java)
        assertEquals("选择终点", end.title.toString())
        // A search with no match shows tv_empty; a matching search lists 泸州站 first.
        end.findViewById<EditText>(R.id.et_search).setText("没有这个地方")
        TestEnv.waitFor("nothing found") { end.view(R.id.tv_empty).isShown }
        end.findViewById<EditText>(R.id.et_search).setText("泸州站")
        row(end.findViewById(R.id.lv_position), 0)
        back(end, taxi)
        // With both ends set, the taxi screen opens the order screen by itself and passes the
        // chosen places in the intent.
        val create = TestEnv.follow(taxi, CreateOrderActivity::class.java)
        assertEquals(name, create.intent.getStringExtra("startName"))
        assertEquals("泸州站", create.intent.getStringExtra("endName"))
        assertEquals(28.918, create.intent.getDoubleExtra("endLat", 0.0), 1e-6)
        // The pickup's exact latitude comes from the listed place, so only a lower bound is
        // checked.
        assertTrue(create.intent.getDoubleExtra("startLat", 0.0) > 28.8)
    }

    @Test
    fun confirmsAndCallsATaxiForAnotherPassenger() = with(Taxi) {
        val uid = user("13990000002")
        TestEnv.launchMain("13990000002")
        val create = createOrder()
        click(create.view(R.id.tv_person))
        val passenger = TestEnv.follow(create, EditPassengerActivity::class.java)
        // The passenger screen checks the name first, then the phone: an empty name and then a
        // 7-digit number are refused, and 11 digits pass.
        click(passenger.view(R.id.tv_action))
        assertEquals("请输入乘车人姓名", toast())
        passenger.findViewById<EditText>(R.id.et_name).setText("李四")
        passenger.findViewById<EditText>(R.id.et_phone).setText("1370000")
        click(passenger.view(R.id.tv_action))
        assertEquals("请输入正确的手机号", toast())
        passenger.findViewById<EditText>(R.id.et_phone).setText("13700000009")
        click(passenger.view(R.id.tv_action))
        back(passenger, create)
        assertEquals("李四", create.view(R.id.tv_person).text.toString())

        click(create.view(R.id.tv_action))
        val trip = TestEnv.follow(create, TripActivity::class.java)
        // The trip screen gets the new trip's id in its intent; the stored trip has isDai 1, the
        // passenger's name and phone, and no red packet.
        val t = trip(trip.intent.getIntExtra("id", 0))
        assertEquals(uid, t.userId)
        assertEquals(listOf(1, "李四", "13700000009", "泸州站", null), listOf(t.isDai, t.lxName, t.lxPhone, t.endName, t.envelope))
        TestEnv.waitFor("the waiting screen") { trip.title.toString() == "等待应答" }
    }

    @Test
    fun addsARedPacketPaysItFromTheBalanceAndCalls() = with(Taxi) {
        // Balance 20.0 covers the red packet of 5, so the balance option can be chosen.
        val uid = user("13990000003", 20.0)
        TestEnv.launchMain("13990000003")
        val create = createOrder()
        click(create.view(R.id.tv_red))
        // Choosing an amount goes through three dialogs in turn: money for the amount, tip for the
        // notice that it is paid beforehand, and pay for the method.
        val amount = dialog(create, "money")
        amount.findViewById<RadioButton>(R.id.rb_5).isChecked = true
        click(amount.view(R.id.tv_ok))
        val tip = dialog(create, "tip")
        assertEquals("红包金额需提前支付，\n更快有司机接单", tip.view(R.id.tv_msg).text.toString())
        click(tip.view(R.id.tv_ok))
        val pay = dialog(create, "pay")
        assertEquals("¥5.00", pay.view(R.id.tv_money).text.toString())
        click(pay.view(R.id.rb_balance))
        click(pay.view(R.id.tv_pay))
        // After payment tv_red shows the paid amount and 5.0 has left the balance, 20 to 15.
        TestEnv.waitFor("the paid red packet") { create.view(R.id.tv_red).text.toString() == "5元" }
        assertEquals("红包支付成功", toast())
        assertEquals(15.0, StubServer.store.user(uid).balance, 1e-9)
        // Choosing 10 and then declining the tip dialog keeps the paid 5, both on tv_red and in
        // create.money.
        click(create.view(R.id.tv_red))
        dialog(create, "money").findViewById<RadioButton>(R.id.rb_10).isChecked = true
        click(dialog(create, "money").view(R.id.tv_ok))
        click(dialog(create, "tip").view(R.id.tv_cancel))
        assertEquals("5元" to 5, create.view(R.id.tv_red).text.toString() to create.money)

        click(create.view(R.id.tv_action))
        val trip = TestEnv.follow(create, TripActivity::class.java)
        val t = trip(trip.intent.getIntExtra("id", 0))
        // The trip carries the 5.0 packet; isDai is 2 here, with no other passenger, against 1
        // when one was set.
        assertEquals(5.0, t.envelope!!.money, 1e-9)
        assertEquals(2, t.isDai)
    }

    @Test
    fun anUnpaidRedPacketIsNotSentAndAnOpenTripRefusesASecondCall() = with(Taxi) {
        // Balance 3.0 is below the 8 typed as a custom amount, so the balance option is disabled
        // and its text shows the usable ¥3.00.
        val uid = user("13990000004", 3.0)
        TestEnv.launchMain("13990000004")
        val create = createOrder()
        click(create.view(R.id.tv_red))
        dialog(create, "money").findViewById<EditText>(R.id.et_amount).setText("8")
        click(dialog(create, "money").view(R.id.tv_ok))
        click(dialog(create, "tip").view(R.id.tv_ok))
        val pay = dialog(create, "pay")
        assertFalse(pay.view(R.id.rb_balance).isEnabled)
        assertEquals("余额支付（余额不足，可用¥3.00）", pay.view(R.id.rb_balance).text.toString())
        click(pay.view(R.id.rb_alipay))
        click(pay.view(R.id.tv_pay))
        TestEnv.waitFor("Alipay's answer") { toast() == "支付已取消" }
        // Cancelling Alipay leaves tv_red at its default text, while the store keeps an unpaid 8.0
        // envelope for the user.
        assertEquals("红包", create.view(R.id.tv_red).text.toString())
        assertTrue(StubServer.store.envelopes.values.any { it.userId == uid && it.money == 8.0 && it.unpaid })

        click(create.view(R.id.tv_action))
        val first = trip(TestEnv.follow(create, TripActivity::class.java).intent.getIntExtra("id", 0))
        // The unpaid packet is not attached to the trip.
        assertNull(first.envelope)
        val again = createOrder()
        // The first trip is still open, so the server refuses a second call; the button is enabled
        // again and the store holds a single trip for the user.
        click(again.view(R.id.tv_action))
        TestEnv.waitFor("the server's refusal") { toast() == "您有未完成的出租车订单" }
        assertTrue(again.view(R.id.tv_action).isEnabled)
        assertEquals(1, StubServer.store.taxiTrips.values.count { it.userId == uid })
    }
}
