/*
 * Checks the refusals the ticket flows depend on: a pay window that has run out, the pay screen's
 * need for a payment method, online payments that end cancelled, a balance payment after the
 * seller cancelled, and the limits on real-time refunds. Each test makes a fresh user and order
 * through TicketKit. Where needed, it changes the store directly, by setting addTime through
 * reflection or by calling the seller's path. It then asserts the toast together with the ticket's
 * state and the balance, so a refusal is shown to leave both unchanged or ended as expected.
 */
package com.syvalia.user.tickets

import android.view.View
import com.syvalia.stub.Run
import com.syvalia.stub.Ticket
import com.syvalia.stub.left
import com.syvalia.stub.line
import com.syvalia.stub.runsBetween
import com.syvalia.stub.timeText
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.TestEnv.follow
import com.syvalia.user.TestEnv.waitFor
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.home.CityCountryPayActivity
import com.syvalia.user.ui.home.PayActivity
import com.syvalia.user.ui.ticket.TicketDetailActivity
import com.syvalia.user.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and refusals the ticket jobs rest on: timeouts, the pay screen's checks, the stand-in's refusals. */
@RunWith(RobolectricTestRunner::class)
class TicketRulesTest {

    @Before
    fun setUp() = TestEnv.start()

    /** The pay screen of a new order of a user with [yuan] in the balance, once it shows that balance. */
    private fun payFor(yuan: Double): Triple<String, Int, PayActivity> {
        val phone = newPhone()
        val id = place(phone)
        setBalance(phone, yuan)
        val screen = open(CityCountryPayActivity::class.java, phone, id, false) { it.text(R.id.tv_order_num).isNotEmpty() }
        screen.tap(R.id.tv_pay)
        val pay = follow(screen, PayActivity::class.java)
        // The balance is shown to two decimals; e.g. 5.0 waits for "5.00元".
        waitFor("the balance") { pay.text(R.id.tv_yue).contains("%.2f元".format(yuan)) }
        return Triple(phone, id, pay)
    }

    @Test
    fun anOrderPastItsPayTimeIsRefused() {
        val phone = newPhone()
        val id = place(phone)
        // Moves the order's addTime 16 minutes back; t2 shows a new order with about 14 to 15
        // minutes left to pay.
        Ticket::class.java.getDeclaredField("addTime").apply { isAccessible = true }.set(ticket(id), timeText(System.currentTimeMillis() - 16 * 60000L))
        val pay = open(CityCountryPayActivity::class.java, phone, id, false) { toast() != null }
        assertEquals("订单支付已超时，请重新下单", toast())
        assertEquals(MainActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        // A timed-out order ends in state 5, the same state as a cancelled order.
        assertEquals(5, ticket(id).state)
    }

    @Test
    fun thePayScreenWantsAWayAndOnlinePaymentsStayUnpaid() {
        val (phone, id, pay) = payFor(5.0)
        // A balance of 5.0 does not cover the fare, so the balance option stays disabled.
        assertFalse(pay.findViewById<View>(R.id.tv_yue).isEnabled)
        pay.tap(R.id.tv_pay)
        assertEquals("请选择支付方式", toast())
        pay.tap(R.id.tv_ali)
        pay.tap(R.id.tv_pay)
        waitFor("Alipay") { toast() == "支付已取消" }
        pay.tap(R.id.tv_wx)
        pay.tap(R.id.tv_pay)
        follow(pay, WXPayEntryActivity::class.java)
        assertEquals("取消支付", toast())
        assertFalse(pay.isFinishing)
        // Neither online attempt changes the order (still state 1) or the balance.
        assertEquals(1 to 5.0, ticket(id).state to balance(phone))
    }

    @Test
    fun aBalancePaymentOfAnOrderTheSellerCancelledIsRefused() {
        val (phone, id, pay) = payFor(100.0)
        // The cancel lands after the pay screen is open, so only the payment call sees the change.
        seller("cancel", id)
        pay.tap(R.id.tv_yue)
        pay.tap(R.id.tv_pay)
        waitFor("the refusal") { toast() == "订单状态已改变，请刷新" }
        assertFalse(pay.isFinishing)
        assertEquals(5 to 100.0, ticket(id).state to balance(phone))
    }

    /** A real-time run with a seat left whose bus reaches one of its stops 3 to 30 minutes from now: (run, stop). */
    private fun soonRun(): Pair<Run, Int> = synchronized(store) {
        val now = System.currentTimeMillis()
        // Pairs each run with every stop but the last, because the order rides to b + 1. The first
        // pair whose bus arrives 3 to 30 minutes from now wins, and first() throws if there is
        // none.
        store.runsBetween(store.line(3), now, now + 30 * 60000L).filter { store.left(it) >= 1 }
            .flatMap { r -> (0 until r.line.stops.lastIndex).map { r to it } }.first { (r, i) -> r.at(i) - now in 3 * 60000L until 30 * 60000L }
    }

    private fun refundDialog(phone: String, id: Int): View {
        // Opens the detail directly with realTime true, then taps cancel to get the refund dialog.
        val d = open(TicketDetailActivity::class.java, phone, id, true) { it.text(R.id.tv_seat_num).isNotEmpty() }
        d.tap(R.id.tv_cancel)
        waitFor("the refund dialog") { d.supportFragmentManager.findFragmentByTag("cancel")?.view != null }
        return d.supportFragmentManager.findFragmentByTag("cancel")!!.view!!
    }

    @Test
    fun realTimeRefundsNeedACountAndCloseHalfAnHourBeforeTheBus() {
        val phone = newPhone()
        val id = paid(phone, place(phone, runOf(3)))
        var v = refundDialog(phone, id)
        v.tap(R.id.iv_jian)
        v.tap(R.id.iv_jian)
        // Two taps on minus bring the count down to 0, which the OK button refuses.
        assertEquals("0", v.text(R.id.tv_count))
        v.tap(R.id.tv_ok)
        assertEquals("请设置退票数量", toast())
        v.tap(R.id.iv_add)
        val before = balance(phone)
        v.tap(R.id.tv_ok)
        waitFor("the refund") { toast() == "退票成功" && ticket(id).tuiNum == 1 }
        // One of two tickets is refunded at 95%; e.g. a fare of 30 adds 14.25.
        assertEquals(round2(before + ticket(id).money / 2 * 0.95), balance(phone), 0.001)

        val (run, b) = soonRun()
        val late = paid(phone, place(phone, run, num = 1, b = b, e = b + 1))
        v = refundDialog(phone, late)
        // Within half an hour of the bus the refund rate is 0%, and the request is refused.
        assertEquals("取消退还0.0%金额", v.text(R.id.tv_tip))
        v.tap(R.id.tv_ok)
        waitFor("the refusal") { toast() == "已过退票时间" }
        assertEquals(0, ticket(late).tuiNum)
    }
}
