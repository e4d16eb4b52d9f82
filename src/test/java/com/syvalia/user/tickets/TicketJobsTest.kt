/*
 * Runs the ticket tab's user flows end to end under Robolectric against StubServer. Each test
 * makes its own user and orders through the TicketKit helpers. It then reaches a screen either by
 * tapping a row of the ticket list or by building the activity directly, and it checks the shown
 * texts, toasts, started intents, balances and the ticket's state in the store. ticketTab is the
 * entry point that openFromList and detail build on. Results between activities are passed by hand
 * with deliver or follow, and waits poll with waitFor instead of assuming timings.
 */
package com.syvalia.user.tickets

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.TestEnv.follow
import com.syvalia.user.TestEnv.waitFor
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.home.ChooseCouponActivity
import com.syvalia.user.ui.home.CityCountryPayActivity
import com.syvalia.user.ui.home.PayActivity
import com.syvalia.user.ui.ticket.TicketDetailActivity
import com.syvalia.user.ui.ticket.TicketFragment
import com.syvalia.user.ui.ticket.TicketQrCodeActivity
import com.syvalia.user.ui.ticket.TuiRuleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The ticket tab's jobs T1–T9, from the main screen or from the screen its caller opens, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TicketJobsTest {

    @Before
    fun setUp() = TestEnv.start()

    /**
     * Switches the main screen to tab index 2, takes the first TicketFragment (first() throws if
     * there is none), and waits until lv_order exists and has stopped refreshing, so callers see a
     * loaded list.
     */
    private fun ticketTab(phone: String): TicketFragment {
        val main = TestEnv.launchMain(phone)
        main.switchTab(2)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<TicketFragment>().first()
        waitFor("the ticket list") { tab.view?.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_order)?.isRefreshing == false }
        return tab
    }

    /**
     * view!! throws while the fragment has no view, so use this only after ticketTab has returned.
     */
    private val TicketFragment.list get() = view!!.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_order)

    /** Opens an order's page the way the ticket list does: a tap on its row. */
    private fun openFromList(phone: String, orderId: Int): Activity {
        val tab = ticketTab(phone)
        // The order must already be among the loaded rows; otherwise indexOfFirst gives -1.
        val row = tab.orders.indexOfFirst { it.id == orderId }
        tab.list.mRecyclerView.tapRow(row)
        // Orders in state 1 or 2 open the pay screen and any other state opens the detail; e.g.
        // t1's paid but not yet accepted real-time order lands on CityCountryPayActivity.
        return follow(tab.activity!!, if (tab.orders[row].state in 1..2) CityCountryPayActivity::class.java else TicketDetailActivity::class.java)
    }

    /** The ticket detail of a paid (and accepted) order, opened from the ticket list. */
    private fun detail(real: Boolean, walk: Boolean = false): TicketDetailActivity {
        val phone = newPhone()
        val d = openFromList(phone, paid(phone, place(phone, runOf(if (real) 3 else 1), walk = walk))) as TicketDetailActivity
        // The seat number is filled only once the order's data has loaded.
        waitFor("the detail") { d.text(R.id.tv_seat_num).isNotEmpty() }
        return d
    }

    /**
     * Builds the pay screen directly with the id and realTime extras, and is ready once the order
     * number shows.
     */
    private fun payScreen(phone: String, id: Int, real: Boolean) =
        open(CityCountryPayActivity::class.java, phone, id, real) { it.text(R.id.tv_order_num).isNotEmpty() }

    @Test
    fun t1ListsOrdersByFilterRefreshesAndPages() {
        val phone = newPhone()
        // Twenty unpaid orders, more than one page, so paging can be checked.
        val unpaid = (1..20).map { place(phone, num = 1) }
        val cancelled = place(phone, num = 1)
        HttpManager.cancelOrder(cancelled).blockingFirst()
        // A real-time order paid from the balance but never accepted, so it waits for the seller.
        val waiting = place(phone, runOf(3), num = 1)
        setBalance(phone, 50.0)
        HttpManager.balancePay(waiting, null).blockingFirst()
        val tab = ticketTab(phone)
        val list = tab.list
        TestEnv.settle(1500) // the tab loads page 1 both on resume and on first show; let both answers land
        // Newest first: waiting, then cancelled, then the 20 unpaid from newest down cut to 18,
        // which is 2 + 18 = 20 rows on page 1.
        assertEquals(listOf(waiting, cancelled) + unpaid.reversed().take(18), tab.orders.map { it.id })
        val top = list.mRecyclerView.laidOut().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("实时票务", "待接单", "大山坪", "龙马潭区政府", "1张", ticket(waiting).run.plan.car.carNum),
            listOf(R.id.tv_type, R.id.tv_status, R.id.tv_from, R.id.tv_to, R.id.tv_num, R.id.tv_licence).map { top.text(it) })
        // The first load of page 2 happens with the network off, so the failure toast must appear.
        TestEnv.offline {
            list.mRecyclerView.laidOut().scrollBy(0, 100000)
            waitFor("the failed page") { toast() == "网络连接失败，请检查网络" }
        }
        // Each poll scrolls up and back down to trigger the load again until page 2 arrives and
        // the list has 22 rows.
        waitFor("page 2", 20) { list.mRecyclerView.laidOut().run { scrollBy(0, -500); scrollBy(0, 100000) }; tab.orders.size == 22 }
        // Page 2 holds the two oldest unpaid orders, newest first, at rows 20 and 21.
        assertEquals(unpaid.take(2).reversed(), tab.orders.drop(20).map { it.id })

        // Taps a filter and waits for the refresh to end with ids as the leading rows; only a
        // prefix is compared, so the unpaid filter's 20 ids fit on page 1.
        fun filter(id: Int, vararg ids: Int) {
            tab.view!!.tap(id)
            waitFor("filter") { !list.isRefreshing && tab.orders.map { it.id }.take(ids.size) == ids.toList() }
        }
        filter(R.id.tv_unpay, *unpaid.reversed().toIntArray())
        filter(R.id.tv_wait_sure, waiting)
        // Only the accepted-pending real-time order is in the waiting filter.
        assertEquals(1, tab.orders.size)
        filter(R.id.tv_history, cancelled)
        list.mRecyclerView.tapRow(0)
        // A cancelled order's row opens nothing.
        assertEquals(null, shadowOf(tab.activity).nextStartedActivity)
        filter(R.id.tv_all, waiting, cancelled)

        val late = place(phone, num = 1)
        // Pull-to-refresh is fired by calling the layout's private mListener through reflection.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(list, "mListener").onRefresh()
        waitFor("refresh") { tab.orders.firstOrNull()?.id == late }
        // Refresh goes back to one page of 20, with the new order first.
        assertEquals(20, tab.orders.size)
        // With late at row 0, row 1 is the waiting order, which must open the pay screen flagged
        // as real-time.
        list.mRecyclerView.tapRow(1)
        val pay = follow(tab.activity!!, CityCountryPayActivity::class.java)
        assertEquals(waiting, pay.id)
        assertTrue(pay.realTime)
    }

    @Test
    fun t2ShowsAnUnpaidOrderWithItsCountdown() {
        val phone = newPhone()
        val id = place(phone)
        val pay = openFromList(phone, id) as CityCountryPayActivity
        waitFor("the order") { pay.text(R.id.tv_total).isNotEmpty() }
        assertEquals(listOf("剩余支付时间", "城乡票务", "2张", "${ticket(id).money}元"),
            listOf(R.id.tv_tip, R.id.tv_order_type, R.id.tv_count, R.id.tv_total).map { pay.text(it) })
        assertEquals(2, pay.findViewById<LinearLayout>(R.id.ll_passenger).childCount)
        // One second lets the countdown tick before its text is read.
        TestEnv.advance(1000)
        val first = pay.text(R.id.tv_time)
        // the hour field assumes a UTC+8 device (see the note); minutes and seconds are the time left
        assertTrue(first, first.substring(3).matches(Regex("1[45]:\\d\\d")))
        TestEnv.advance(3000)
        // The fixed-width digits make the string comparison follow the time left, which shrinks
        // after 3 more seconds.
        assertTrue(pay.text(R.id.tv_time) < first)
        assertTrue(pay.shown(R.id.tv_pay))
    }

    @Test
    fun t3CancelsAnUnpaidOrder() {
        val phone = newPhone()
        // Runs for both line types with the same user.
        for (real in listOf(false, true)) {
            val id = place(phone, runOf(if (real) 3 else 1))
            val pay = payScreen(phone, id, real)
            pay.titleBar.getRightButton(0).performClick()
            // Gives the "cancel" TipDialog time to attach before it is looked up by tag.
            TestEnv.settle(200)
            (pay.supportFragmentManager.findFragmentByTag("cancel") as TipDialog).view!!.tap(R.id.tv_ok)
            waitFor("the cancel") { toast() == "取消成功" && pay.text(R.id.tv_time) == "已取消" }
            // Clears the toast so the second round's wait cannot match the first round's message.
            ShadowToast.reset()
            assertFalse(pay.shown(R.id.tv_pay))
            assertEquals(5, ticket(id).state)
        }
    }

    @Test
    fun t4PaysARealTimeOrderFromTheBalanceAndWaitsForTheSeller() {
        val phone = newPhone()
        val id = place(phone, runOf(3))
        setBalance(phone, 60.0)
        val screen = payScreen(phone, id, true)
        screen.tap(R.id.tv_pay)
        val pay = follow(screen, PayActivity::class.java)
        waitFor("the balance") { pay.text(R.id.tv_yue).contains("60.00元") }
        // Enabled because 60 covers the fare; the rules test shows 5.0 leaves it disabled.
        assertTrue(pay.findViewById<View>(R.id.tv_yue).isEnabled)
        pay.tap(R.id.tv_yue)
        pay.tap(R.id.tv_pay)
        waitFor("the payment") { pay.isFinishing }
        assertEquals("订单支付成功", toast())
        // The fare comes off the balance, rounded to cents; e.g. a 12.5 fare leaves 47.5.
        assertEquals(round2(60.0 - ticket(id).money), balance(phone), 0.001)
        // Hands PayActivity's result to the pay screen, which then switches to waiting for the
        // seller.
        deliver(screen, pay)
        waitFor("the wait") { screen.text(R.id.tv_tip) == "等待售票员接单" }
        assertFalse(screen.shown(R.id.tv_pay))
        TestEnv.advance(1000)
        // After payment the countdown shows single-digit minutes.
        assertTrue(screen.text(R.id.tv_time).substring(3).matches(Regex("0\\d:\\d\\d")))
        seller("accept", id)
        var next: Intent? = null
        // Advances the clock each poll so the screen's polling can see the acceptance and start
        // the detail.
        waitFor("the seller") { TestEnv.advance(1000); next = shadowOf(screen).nextStartedActivity; next != null }
        assertEquals(TicketDetailActivity::class.java.name, next!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals(3, ticket(id).state)
    }

    @Test
    fun t5PaysWithAChosenCoupon() {
        val phone = newPhone()
        val id = place(phone)
        setBalance(phone, 100.0)
        val money = ticket(id).money
        val screen = payScreen(phone, id, false)
        screen.tap(R.id.tv_pay)
        val pay = follow(screen, PayActivity::class.java)
        waitFor("the coupons") { pay.findViewById<android.widget.TextView>(R.id.tv_coupon).hint == "2张可用" }
        pay.tap(R.id.tv_coupon)
        val choose = follow(pay, ChooseCouponActivity::class.java)
        // The wait for two coupons must pass before one can be picked by its usableMoney.
        waitFor("the coupon list") { choose.datas.size == 2 }
        choose.tap(R.id.tv_action)
        assertEquals("请选择优惠券", toast())
        choose.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_coupon).mRecyclerView.tapRow(choose.datas.indexOfFirst { it.usableMoney == 8.0 })
        choose.tap(R.id.tv_action)
        deliver(pay, choose)
        // The 8.00 coupon comes off the fare; e.g. a fare of 30 shows ¥22.00.
        assertEquals("¥%.2f(已减¥8.00)".format(money - 8), pay.text(R.id.tv_money))
        pay.tap(R.id.tv_yue)
        pay.tap(R.id.tv_pay)
        waitFor("the payment") { pay.isFinishing }
        // The balance pays only the reduced fare: with a fare of 30, 100 − 30 + 8 = 78.
        assertEquals(round2(100 - money + 8), balance(phone), 0.001)
        deliver(screen, pay)
        val d = follow(screen, TicketDetailActivity::class.java)
        waitFor("the detail") { d.text(R.id.tv_coupon_money) == "-8.00元" }
        assertEquals(3, ticket(id).state)
    }

    @Test
    fun t6ShowsTheTicketWithRouteAndWalks() {
        val d = detail(real = true, walk = true)
        // The walk names and the 380 m and 410 m distances are the ones place(walk = true) sends.
        assertEquals(listOf("实时票务", "佳乐世纪城", "380m", "410m", "万达广场", ticket(d.id).seatNumber),
            listOf(R.id.tv_order_type, R.id.tv_step_1, R.id.tv_step_2, R.id.tv_step_3, R.id.tv_step_4, R.id.tv_seat_num).map { d.text(it) })
        assertEquals(2, d.text(R.id.tv_seat_num).split(",").size)
        assertTrue(d.shown(R.id.group_walk) && d.shown(R.id.tv_qr))
        // The map's drawing finishes later, so it is polled: at least 3 polylines and a bus
        // marker.
        waitFor("the route") { d.aMap.polylines.size >= 3 && d.busMarKer != null }
    }

    @Test
    fun t7CallsTheDriver() {
        val d = detail(real = false)
        d.titleBar.getRightButton(0).performClick()
        TestEnv.settle(200)
        val tip = (d.supportFragmentManager.findFragmentByTag("call") as TipDialog).view!!
        assertEquals("确认拨打电话\n13700000001", tip.text(R.id.tv_msg))
        tip.tap(R.id.tv_ok)
        val dial = shadowOf(d).nextStartedActivity
        // Confirming opens the dialer with the number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL to "tel:13700000001", dial.action to dial.dataString)
    }

    @Test
    fun t8ShowsADecodableBoardingQrCode() {
        val d = detail(real = false)
        d.tap(R.id.tv_qr)
        val bitmap = (follow(d, TicketQrCodeActivity::class.java).findViewById<ImageView>(R.id.iv_code).drawable as BitmapDrawable).bitmap
        // Reads the ARGB pixels that RGBLuminanceSource needs for zxing to decode the shown
        // bitmap.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("qkt${d.id}", text)
        // The seller checks 2 tickets using the id decoded from the code, not d.id.
        seller("check", text.removePrefix("qkt").toInt(), 2)
        // A new detail built with the same intent reloads the order after the check.
        val again = Robolectric.buildActivity(TicketDetailActivity::class.java, d.intent).setup().get()
        waitFor("the checked ticket") { again.text(R.id.tv_all_use) == "车票已全部检票" }
        assertFalse(again.shown(R.id.tv_qr))
        assertEquals("2张", again.text(R.id.tv_check_count))
    }

    @Test
    fun t9RefundsTicketsAndShowsTheRules() {
        val d = detail(real = false)
        // detail() made the user internally, so the phone is found through the ticket's userId.
        val phone = store.user(ticket(d.id).userId).phone
        val before = balance(phone)
        d.tap(R.id.tv_cancel)
        waitFor("the refund dialog") { d.supportFragmentManager.findFragmentByTag("cancel")?.view != null }
        val v = d.supportFragmentManager.findFragmentByTag("cancel")!!.view!!
        assertEquals("有2张车票，请输入取消数量" to "取消退还95.0%金额", v.text(R.id.tv_msg) to v.text(R.id.tv_tip))
        v.tap(R.id.iv_rule)
        val rules = follow(d, TuiRuleActivity::class.java)
        waitFor("the rules") { rules.text(R.id.tv_rule).isNotEmpty() }
        assertEquals(4, rules.text(R.id.tv_rule).lines().size)
        assertTrue(rules.text(R.id.tv_rule).startsWith("发车前24小时以上退票，退还票款的95%"))
        v.tap(R.id.iv_add)
        // Two taps on add leave the count at 2, the number of tickets on the order.
        v.tap(R.id.iv_add)
        assertEquals("2", v.text(R.id.tv_count))
        v.tap(R.id.tv_ok)
        waitFor("the refund") { toast() == "退票成功" && d.text(R.id.tv_all_use) == "车票已全部取消" }
        assertFalse(d.shown(R.id.tv_qr))
        assertEquals("2张", d.text(R.id.tv_cancel_count))
        // 95% of the fare comes back; e.g. a fare of 30 adds 28.5.
        assertEquals(round2(before + ticket(d.id).money * 0.95), balance(phone), 0.001)
        assertEquals(5, ticket(d.id).state)
    }
}
